/*
 * A form control that holds a list-valued answer, shows it as one line of text joined by the
 * control's delimiter, and lets the user pick values in a list dialog. The choices come from one
 * of two AbstractChoicesSource subclasses, chosen once in init: static options from the control
 * config, or rows read from a data source. Each source keeps the set of checked keys used to
 * pre-check its dialogs. A source writes the selection into the view's SListValue and hands it
 * back through setValue, which updates the text, the known options, the checked keys, the
 * required-field error and the SViewListener. The data-source variant loads rows in two modes: a
 * background load on refresh, which only updates the value behind an inline spinner, and a user
 * load behind a progress dialog, which ends by opening the chooser. Either mode can be narrowed to
 * rows related to the items picked in a parent multichoice.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Clicks are not handled here beyond the enabled checks; they are forwarded to the
 * SButtonListener, and showChoicesDialog is what opens the chooser. The value, the choices source
 * and the control config are set up in init, so most methods need init to have run.
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener, Refreshable, SCanBeChanged, SCanBeCleared, SClickable, SView<SListValue> {

    /**
     * Notified from a dialog's OK button before the picked items are applied; may stay null, and
     * both dialog builders check for that.
     */
    private UserInputListener listener;
    private SButtonListener sButtonListener;
    /**
     * Starts as the DUMMY listener, so setValue and refresh can call wantReceive without a null
     * check unless a caller passes null to setSViewListener.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SValue defaultValue;
    /**
     * Null until the first setValue; getValue, clear, refresh and the sources read it, and several
     * of them call methods on it without a null check.
     */
    private SListValue value;
    /**
     * Looked up from the application config by control id during init; the methods below read its
     * delimiter, options, required flag and choice-source kind.
     */
    private MultipleChoiceList control;
    /**
     * Built once in init by ChoiceSourceFactory and never replaced, so the choice-source kind of
     * the control is fixed for the life of the view.
     */
    private AbstractChoicesSource choiceSourceImpl;
    private NewSnappiiRequestor requestor;
    private ProgressBar progressBar;
    private SnappiiFrame frame;
    private boolean isAutoLoading = false;

    public SMultiChoiceView(Context context, String themeName) {
        super(context, themeName);
    }

    /**
     * Needs the control id and requestor set beforehand: the id is used to fetch the config, and
     * the requestor is passed into the choices source, which keeps that reference.
     */
    public void init() {
        // The spinner sits in the superclass's beforeTextGroup and stays hidden until
        // showInternalProgress(true) is called during a background data-source load.
        progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        progressBar.setVisibility(GONE);

        beforeTextGroup.addView(progressBar);


        // The cast means the config entry for this id has to be a MultipleChoiceList, or a
        // ClassCastException is thrown here.
        control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());
        // A blank placeholder leaves the hint as it was, instead of setting an empty hint.
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            setHint(control.getPlaceHolder());
        }

        setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));
        setOnClickListener(this);
        setRequired(control.isRequired());

        // Done last so that the source sees the finished control and requestor.
        choiceSourceImpl = ChoiceSourceFactory.getChoiceSourceImpl(getContext(), control, this, requestor);

    }

    /**
     * The call order matters: control id and requestor are set before init, because init reads
     * both. Focus is turned off so that a tap reaches onClick instead of starting text editing.
     */
    public static SView createView(Context context, MultipleChoiceList input, NewSnappiiRequestor requestor) {
        SMultiChoiceView view = new SMultiChoiceView(context, input.getInputThemeName());
        view.setControlId(input.getControlId());
        view.setRequestor(requestor);
        view.setFocusable(false);
        view.setFrame(input.getFrame());
        view.init();
        view.setOnClickListener(view);
        return view;
    }

    /**
     * Both enabled flags must be true and a button listener must be set; otherwise the tap is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (isEnabled() && isViewEnabled()) {
            if (sButtonListener != null) {
                sButtonListener.onSButtonClick(this);
            }
        }
    }

    /**
     * The control is fetched again from config by id, and its option set is passed on. The static
     * source shows those options; the data-source source ignores them and starts a fresh load.
     */
    public void showChoicesDialog() {
        MultipleChoiceList input = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());
        getImplementation().showDialog(input.getOptions());
    }


    private AbstractChoicesSource getImplementation() {
        return choiceSourceImpl;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonListener = sButtonClickListener;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SListValue getValue() {
        return value;
    }

    /**
     * Every source routes its changes through here, so this is the single place where the text,
     * the options, the checks, the error state and the listener are brought in line with the
     * value.
     */
    @Override
    public void setValue(SListValue value) {
        // isAutoLoading belongs to this view. The data-source source keeps its own flag of the
        // same name, and its cancelLoading does nothing.
        if (isAutoLoading && this.value != null && value != null && value.getData() != this.value.getData()) {
            getImplementation().cancelLoading();
        }
        // value must not be null: it is dereferenced here. The view stores whatever
        // clone(getControlId()) returns rather than the argument itself.
        this.value = value.clone(getControlId());
        Set<String> stringValues = this.value.getData();
        // For example, data {"Red","Blue"} with delimiter ", " becomes the text "Red, Blue"; an
        // empty set gives an empty string.
        setText(StringUtils.join(stringValues, control.getDelimiter()));
        // Runs before checkByLabels, so the static source already knows any typed-in value when it
        // checks labels.
        addSaveOptions(stringValues);
        getImplementation().checkByLabels(stringValues);
        refreshInstructions();
        // The listener is only told about the change when its wantReceive returns true.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Shows the error when the control is required and the value is null or empty, and hides it
     * otherwise. Nothing happens when the superclass has no presenter.
     */
    private void refreshInstructions() {
        InstructionsPresenter instructionsPresenter = getInstructionsPresenter();

        if (instructionsPresenter != null) {
            if (control.isRequired() && (getValue() == null || getValue().isEmpty())) {
                instructionsPresenter.showError();
            } else {
                instructionsPresenter.hideError();
            }
        }


    }

    /**
     * Each chosen string is added to the set returned by control.getOptions(), so that later
     * dialogs list values the user typed. This is skipped for a data-source list that does not
     * allow added options, since its rows come from the query.
     */
    private void addSaveOptions(Set<String> options) {
        if (control.isAllowAddOptions() || control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
            for (String saveOption : options) {
                Set<String> controlOptions = control.getOptions();
                controlOptions.add(saveOption);
            }
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        defaultValue = value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * getValue must not be null. A clone is emptied, both by its flag and by its data set, and
     * then passed through setValue, so the text, the checks, the error and the listener all see
     * the cleared state.
     */
    @Override
    public void clear() {
        SListValue v = getValue();
        SListValue clearedValue = v.clone(getControlId());
        clearedValue.setEmpty(true);
        clearedValue.getData().clear();
        setValue(clearedValue);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Does nothing while the view is not VISIBLE. While the spinner shows, the hint is blanked;
     * when it hides, the placeholder is read again from config and restored.
     */
    private void showInternalProgress(boolean isShow) {
        if (getVisibility() == View.VISIBLE) {
            if (isShow) {
                progressBar.setVisibility(VISIBLE);
                setHint("");
            } else {
                // This local control shadows the field and is fetched again by controlId.
                MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(controlId);
                progressBar.setVisibility(GONE);
                setHint(control.getPlaceHolder());
            }
        }
    }

    /**
     * The source only reloads when a listener wants updates or the value holds data. For example,
     * a value with data {"A"} triggers a reload even with no interested listener, while a null
     * value plus a listener whose wantReceive is false does nothing.
     */
    @Override
    public void refresh() {
        if (sViewListener.wantReceive() || (value != null && !value.isEmpty() && !value.getData().isEmpty())) {
            getImplementation().refresh();
        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    /**
     * A control whose source is DATA_SOURCE gets the query-backed implementation; any other kind
     * gets the static option list.
     */
    private static class ChoiceSourceFactory {
        static AbstractChoicesSource getChoiceSourceImpl(Context context, MultipleChoiceList control, SMultiChoiceView view, NewSnappiiRequestor requestor) {
            return control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE ? new DatasourceChoicesImpl(context, control, view, requestor)
                    : new StaticChoicesImpl(context, control, view);
        }
    }

    /**
     * Loads all rows of the configured data source into a DataSourceAdapter and turns them into
     * choices, with the bound field's raw value as both label and key. The adapter is replaced on
     * each load, and checkByLabels and checkItems do nothing while it is null or still loading.
     */
    static class DatasourceChoicesImpl extends AbstractChoicesSource<DatasourceItem> implements DataSourceAdapter.Listener {
        private NewSnappiiRequestor requestor;
        private DsChooseItemTransformer dsItemTransformer;
        /**
         * The adapter of the latest load. Before a new one is created, the old one has its
         * listener detached in cancelDataLoading, so its callbacks no longer reach this source.
         */
        private DataSourceAdapter dataSourceAdapter;
        /**
         * A progress dialog shown only for user-started loads. It is dismissed when loading ends,
         * fails or is cancelled.
         */
        private ProgressDialog dialog;
        /**
         * True for loads started by refresh, false for loads started by showDialog. The data
         * callbacks read it to decide between updating the value quietly and opening the chooser.
         */
        private boolean isAutoLoading;

        public DatasourceChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView, NewSnappiiRequestor requestor) {
            super(context, control, multiChoiceView);
            this.requestor = requestor;
        }

        /**
         * The passed option set is not used; the chooser opens from onDataLoaded once the query
         * returns.
         */
        @Override
        public void showDialog(Set<String> data) {
            isAutoLoading = false;
            loadDataFromDataSource();
        }


        /**
         * Chooses between a background reload, clearing the view, or doing nothing. A reload takes
         * priority over clearing: with a parent multichoice whose value is empty, no ready server
         * filter, and a view value holding text {"A"} but no rows, hasAutoFill is true, so the
         * rows are loaded and the view is not cleared.
         */
        @Override
        public void refresh() {


            boolean hasServerFilter = !getControl().getDbOptions().getServerSearchOptions().getVariables().isEmpty();
            boolean isFilterReady = getControl().getServerFilter().isFilterReady(null);
            boolean hasParentMultichoice = StringUtils.isNotBlank(getControl().getDbOptions().getParentMultipleInputId());
            SListValue sListValue = getParentView().getValue();
            // True when the value has text but no matching rows yet, for example after it was
            // restored from saved text; the load then fills in the rows.
            boolean hasAutoFill = sListValue != null && !sListValue.getData().isEmpty() && sListValue.getDataSourceItems().isEmpty();

            boolean isParentEmpty = false;
            // A parent value that is missing (null) counts as not empty here, so it leads to a
            // reload with the parent clause rather than a clear.
            if (hasParentMultichoice) {
                SValue sValue = getParentMultichoiceValue();
                isParentEmpty = sValue != null && sValue.isEmpty();
            }

            boolean needUpdate = false;
            boolean needClear = false;

            if (hasParentMultichoice && !isParentEmpty) {
                needUpdate = true;
            } else if (hasServerFilter && isFilterReady) {
                needUpdate = true;
            } else if (hasAutoFill) {
                needUpdate = true;
            }

            if (hasParentMultichoice && isParentEmpty) {
                needClear = true;
            }

            if (needUpdate) {
                isAutoLoading = true;
                loadDataFromDataSource();
            } else if (needClear) {
                // Clearing goes through the view's clear, which then calls setValue and the
                // listener.
                getParentView().clear();
            }
        }

        @Override
        public void cancelLoading() {
            //nothing to do here
        }

        /**
         * Maps labels back to loaded rows. Rows are scanned in adapter order and only the first
         * row with a given label is taken. For example, labels {"Red"} against rows Red#1, Blue,
         * Red#2 selects only Red#1.
         */
        @Override
        public void checkByLabels(Set<String> labels) {
            if (dataSourceAdapter != null && !dataSourceAdapter.isLoading()) {
                FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();

                Set<DatasourceItem> itemsToSelection = new LinkedHashSet<>();
                int currentCount = dataSourceAdapter.getCurrentCount();

                HashSet<String> found = new HashSet<>();
                for (int i = 0; i < currentCount; i++) {
                    DatasourceItem datasourceItem = dataSourceAdapter.getItem(i);
                    String label = transformer.getLabel(datasourceItem);
                    if (labels.contains(label) && found.add(label)) {
                        itemsToSelection.add(datasourceItem);
                    }
                }
                checkItems(itemsToSelection);
            }

        }

        /**
         * Writes the rows into the view's current value and makes their keys the checked set. The
         * value is changed in place, without going through setValue, so the text is not redrawn
         * here.
         */
        public void checkItems(Set<DatasourceItem> items) {
            if (dataSourceAdapter != null && !dataSourceAdapter.isLoading()) {
                SListValue value = getParentView().getValue();
                value.setDataSourceItems(items);
                Set<String> keys = getItemTransformer().getKeys(items);
                setCheckedHashes(keys);
            }
        }

        /**
         * Built lazily with the bound field id read on first use; later changes to that field id
         * in the config are not picked up by this source.
         */
        @Override
        protected FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> getItemTransformer() {
            if (dsItemTransformer == null) {
                String fieldId = getControl().getDbOptions().getFieldId();
                dsItemTransformer = new DsChooseItemTransformer(fieldId);
            }
            return dsItemTransformer;
        }

        /**
         * Checked keys are rebuilt from the rows stored in the value, so the dialog pre-checks
         * exactly what the value holds. The STANDARD view mode uses the base dialog; any other
         * mode gets the searchable dialog with a row of chips.
         */
        private void showChoiceDialog(Collection<DatasourceItem> data, MultipleChoiceList input) {
            MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControl().getControlId());

            SListValue value = getParentView().getValue();
            checkItems(value.getDataSourceItems());
            final CustomListDialog choiceDialog;
            if (control.getViewMode() == MultipleChoiceList.ViewMode.STANDARD) {
                choiceDialog = createStandardDialog(data, input);
            } else {
                choiceDialog = createExtendedDialog(data, input);
            }
            choiceDialog.show();
        }

        /**
         * Builds a dialog whose header holds a search field and a FlowLayout of removable chips,
         * one per checked row. Filtering is left to FilteredChoiceListAdapter, which keeps both
         * filtered and unfiltered positions.
         */
        private CustomListDialog createExtendedDialog(Collection<DatasourceItem> data, final MultipleChoiceList input) {
            final MultipleChoiceList control = input;

            boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;

            FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
            final FilteredChoiceListAdapter<DatasourceItem> listAdapter = new FilteredChoiceListAdapter<>(getContext(), isMultiChoice, data, null, transformer);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.extended_multichoice_header, null);
            final FlowLayout choicesContainer = ((FlowLayout) titleView.findViewById(R.id.choicesContainer));
            final TextView searchInput = ((TextView) titleView.findViewById(R.id.searchInput));


            final CustomListDialog dialog = new CustomListDialog(getContext());
            dialog.setCustomTitle(titleView);

            // Single selection hides the chip row; itemCheckedChanged also skips chips in that
            // mode.
            if (input.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                choicesContainer.setVisibility(View.GONE);
            }

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The listener is told first. It is then dismissed and the checked rows
                        // are applied through onItemsSelected, which ends in setValue. Any
                        // exception is logged, so a failure leaves the dialog closed without a new
                        // value.
                        if (DatasourceChoicesImpl.this.getParentView().listener != null) {
                            DatasourceChoicesImpl.this.getParentView().listener.onUserInput();
                        }

                        dialog.dismiss();
                        DatasourceChoicesImpl.this.onItemsSelected(listAdapter.getCheckedItems());
                    } catch (Exception exc) {
                        Timber.e(exc, "Error on choice dialog");
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            listAdapter.setChoicesListener(new FilteredChoiceListAdapter.ChoicesListener<DatasourceItem>() {
                @Override
                public void itemCheckedChanged(FilteredChoiceListAdapter<DatasourceItem> adapter, int position, boolean isChecked) {
                    if (control.getSelectionType() != MultipleChoiceList.SelectionType.SINGLE) {
                        final int finalPosition = position;
                        long itemId = adapter.getNotFilteredItemId(position);
                        if (isChecked) {
                            LinearLayout choiceView = (LinearLayout) inflater.inflate(R.layout.choice_selection_item, null);
                            TextView choiceTitleView = (TextView) choiceView.findViewById(R.id.choiceTitle);
                            DatasourceItem notFilteredItem = adapter.getNotFilteredItem(position);
                            String choiceString = getItemTransformer().getLabel(notFilteredItem);
                            // A row whose bound field is missing still gets a chip, shown with the
                            // "Unknown" text.
                            if (choiceString == null) {
                                choiceString = "Unknown";
                            }

                            choiceTitleView.setText(choiceString);
                            ImageView deleteButton = (ImageView) choiceView.findViewById(R.id.removeChoiceButton);
                            deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    adapter.setNonFilteredItemCheck(finalPosition, false);
                                }
                            });
                            choiceView.setTag(itemId);
                            choicesContainer.addView(choiceView);
                        } else {
                            View choiceView = choicesContainer.findViewWithTag(itemId);
                            if (choiceView != null) {
                                choicesContainer.removeView(choiceView);
                            }
                        }
                    }
                }

                @Override
                public void choicesListChanged(FilteredChoiceListAdapter<DatasourceItem> adapter) {
                    choicesContainer.removeAllViews();
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        DatasourceItem item = listAdapter.getItem(i);
                        boolean isChecked = listAdapter.isChecked(item);
                        if (isChecked) {
                            itemCheckedChanged(adapter, i, isChecked);
                        }
                    }
                }
            });

            // Checked keys are applied before the adapter is attached, so the list first draws
            // with the current selection checked.
            listAdapter.setCheckedKeys(getCheckedHashes());

            dialog.getListView().setAdapter(listAdapter);
            dialog.getListView().setEmptyView(makeEmptyView());
            dialog.getListView().setChoiceMode(isMultiChoice ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            });

            // Clears only the checks inside the dialog; the value changes only if OK is pressed
            // afterwards.
            dialog.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null);
                }
            });
            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

            // The search wiring happens on show because the search button is looked up from the
            // shown dialog. The empty view is attached to the list's parent at this point.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final CustomListDialog listDialog = ((CustomListDialog) dialogInterface);
                    addEmptyView(listDialog);
                    //hack to show keyboard on search input
                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // Clearing both flags and using ADJUST_RESIZE lets the soft keyboard open for
                    // the search field and shrinks the list instead of covering it.
                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    listDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    final Button searchButton = (Button) listDialog.findViewById(R.id.searchButton);
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Empty text clears the filter and shows every row; any other text is
                            // handed to the adapter's filter. The keyboard is hidden in both
                            // cases.
                            String searchText = searchInput.getText().toString();
                            searchInput.setSelected(false);
                            Utils.hideKeyboard(getContext(), (searchInput));
                            if (StringUtils.isEmpty(searchText)) {
                                ((FilteredChoiceListAdapter) listDialog.getListView().getAdapter()).clearFilter();
                            } else {
                                ((FilteredChoiceListAdapter) listDialog.getListView().getAdapter()).filter(searchText);
                            }
                        }
                    });


                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            // Returning true for IME_ACTION_SEARCH consumes the action after
                            // running the search; any other action is left to the default
                            // handling.
                            boolean isNeedToCloseKeyboard = false;
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                searchButton.performClick();
                                isNeedToCloseKeyboard = true;
                            }
                            return isNeedToCloseKeyboard;
                        }
                    });

                    searchInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // Erasing the search text runs the search again, which with empty text
                            // clears the filter, so the full list returns without pressing search.
                            if (charSequence.length() == 0) {
                                searchButton.performClick();
                                searchInput.clearFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            });
            return dialog;
        }

        /**
         * Does nothing once the context has been collected. An unready server filter stops the
         * load with an alert, also for background loads started by refresh. Otherwise it builds a
         * single query holding the variable-resolved filter conditions plus an optional parent
         * clause, requests every row in one page, and starts the adapter.
         */
        private void loadDataFromDataSource() {

            if (getContext() == null) return;

            final MultipleChoiceList control = getControl();
            final ChoiceFromDBOptions dbOptions = control.getDbOptions();

            if (!dbOptions.getServerSearchOptions().isFilterReady(null)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setMessage(Utils.getLocalString("emptyRequieredSearchFilter","Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."))
                        .setPositiveButton(Utils.getLocalString("okButton","OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return;
            }
            List<WhereItem> searchQueryItems = new ArrayList<>();
            ServerSearchConditions searchFilter = control.getDbOptions().getServerSearchOptions().replaceVariables(null);

            searchQueryItems.addAll(searchFilter.whereItems);


            if (StringUtils.isNotBlank(dbOptions.getParentMultipleInputId())) {
                appendParentClauseToWhere(searchQueryItems);
            }

            SelectDataQuery query = new SelectDataQuery();

            query.setDataSourceId(control.getDbOptions().getDataSourceId());
            query.setWhereItems(searchQueryItems);
            query.setRequestParams(control.getDbOptions().getServerSearchOptions().requestParams);
            query.setSortOptions(control.getDbOptions().getSortOptions());
            // Integer.MAX_VALUE as the page size means a single loadMore is expected to bring in
            // every matching row.
            query.setPageSize(Integer.MAX_VALUE);
            query.setRequestParams(searchFilter.requestParams);

            // The previous adapter is detached first, so a slower earlier load cannot deliver rows
            // after this one.
            if (dataSourceAdapter != null) {
                cancelDataLoading();
            }

            dataSourceAdapter = new DataSourceAdapter(query, requestor);
            dataSourceAdapter.setListener(this);
            // Results come back through onDataLoadingStarted, onDataLoaded and onDataLoadingError
            // on this source, which is set as the adapter's listener.
            dataSourceAdapter.loadMore();
        }

        /**
         * Adds an AND-joined bracket group of OR-ed "child field equals parent id" conditions. For
         * example, parent rows with ids 7 and 9 add: LEFT_BRACKET AND, child=7 OR, child=9 OR,
         * RIGHT_BRACKET AND. If the parent value is missing, not a list, or has no rows, nothing
         * is added and the query is not narrowed by the parent.
         */
        private void appendParentClauseToWhere(List<WhereItem> searchQueryItems) {
            ChoiceFromDBOptions dbOptions = getControl().getDbOptions();
            final MultipleChoiceList parentInput = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(dbOptions.getParentMultipleInputId());

            SValue sValue = getParentMultichoiceValue();
            if (sValue == null || !(sValue instanceof SListValue) || ((SListValue) sValue).getDataSourceItems() == null) {
                Timber.d("Parent value for multiChoice is null. May be it is invalid controlId for parentMultiChoice");
                return;
            }
            List<DatasourceItem> parentDatasourceItems = getParentDatasourceItems((SListValue) sValue);
            try {

                List<DatasourceItem> parentSelectResult = parentDatasourceItems;

                Relationship relationship = RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentInput.getDbOptions().getDataSourceId());
                String parentIdField = relationship.getParentIdField();
                DataField field = SnappiiApplication.getConfig().getDataSourceById(dbOptions.getDataSourceId())
                        .getFieldById(relationship.getChildIdField());

                searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET,
                        "", "AND"));


                for (DatasourceItem parentItem : parentSelectResult) {
                    // Deleted parent rows add no condition; if every parent row is deleted, the
                    // brackets enclose nothing.
                    if (parentItem.isSnappiiIsDeleted()) {
                        continue;
                    }
                    String searchKey = parentItem.getValues().get(parentIdField).getTextValue();
                    WhereItem queryItem = new WhereItem(field, AdvancedSearchCondition.EQUALS,
                            searchKey, "OR");
                    searchQueryItems.add(queryItem);
                }
                searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET,
                        "", "AND"));
            } catch (Exception e) {
                Timber.d(e);
            }
        }

        /**
         * Turns the parent's chosen strings into parent rows. Each string is matched against the
         * parent's stored rows by the raw value of the parent's bound field, and a row is never
         * taken twice. Strings with no match are fetched with a synchronous query. For example,
         * parent data {"A","B"} with stored rows for "A" only yields the stored "A" row plus
         * whatever the query returns for "B".
         */
        private List<DatasourceItem> getParentDatasourceItems(SListValue parentValue) {
            ChoiceFromDBOptions dbOptions = getControl().getDbOptions();
            final MultipleChoiceList parentInput = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(dbOptions.getParentMultipleInputId());
            int parentDataSourceId = parentInput.getDbOptions().getDataSourceId();

            RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentDataSourceId);

            List<DatasourceItem> parentSelectResult = new ArrayList<>();

            List<String> freeValues = new ArrayList<>();

            //best case when all data are datasource values
            DataField parentField = SnappiiApplication.getConfig().getDataSourceById(parentDataSourceId).getFieldById(parentInput.getDbOptions().getFieldId());
            for (String key : parentValue.getData()) {
                boolean isFound = false;
                for (DatasourceItem dsItem : parentValue.getDataSourceItems()) {

                    if (dsItem.getRawValues().get(parentField.getId()).equals(key) && !parentSelectResult.contains(dsItem)) {
                        parentSelectResult.add(dsItem);
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    freeValues.add(key);
                }
            }
            if (!freeValues.isEmpty()) {
                parentSelectResult.addAll(getParentItemsByValues(parentInput.getDbOptions(), freeValues));
            }
            return parentSelectResult;
        }

        /**
         * Reads the parent control's value from the form manager's current form value; the result
         * can be null, and callers check for that.
         */
        private SValue getParentMultichoiceValue() {
            return SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId(getControl().getDbOptions().getParentMultipleInputId());
        }

        /**
         * Runs a blocking selectSync on the calling thread, using the parent's own filter plus a
         * bracketed OR of equality tests on the parent's bound field. A failed select is logged
         * and gives an empty list, so unmatched parent values add no conditions.
         */
        private Collection<DatasourceItem> getParentItemsByValues(ChoiceFromDBOptions parentDbOptions, List<String> freeValues) {
            List<WhereItem> parentSearchItems = new ArrayList<>();
            ServerSearchConditions parentSearchFilter = parentDbOptions.getServerSearchOptions().replaceVariables(null);

            parentSearchItems.addAll(parentSearchFilter.whereItems);
            DataField parentField = SnappiiApplication.getConfig().getDataSourceById(parentDbOptions.getDataSourceId()).getFieldById(parentDbOptions.getFieldId());


            parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET,
                    "", "AND"));


            for (String key : freeValues) {
                WhereItem searchItem = new WhereItem(parentField, AdvancedSearchCondition.EQUALS,
                        key, "OR");
                parentSearchItems.add(searchItem);
            }
            parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET,
                    "", "AND"));

            SelectDataQuery parentSearchQuery = new SelectDataQuery();
            parentSearchQuery.setWhereItems(parentSearchItems);
            parentSearchQuery.setRequestParams(parentSearchFilter.requestParams);
            parentSearchQuery.setDataSourceId(parentDbOptions.getDataSourceId());
            parentSearchQuery.setSortOptions(parentDbOptions.getSortOptions());
            parentSearchQuery.setPageSize(Integer.MAX_VALUE);
            List<DatasourceItem> items;
            try {
                DataSourceSelectResult parentSelectResult = DataSourceManager.getInstance().selectSync(parentSearchQuery);
                items = parentSelectResult.getItems();
            } catch (Exception e) {
                Timber.e(e, "Cannot select from parent");
                items = Collections.emptyList();
            }
            return items;
        }

        /**
         * Stops any reaction to the old adapter: its listener is removed, the inline spinner is
         * hidden, and the progress dialog is dismissed if one exists.
         */
        private void cancelDataLoading() {
            dataSourceAdapter.setListener(null);
            getParentView().showInternalProgress(false);

            if (dialog != null) {
                dialog.dismiss();
            }

        }

        /**
         * The base class stores the checked keys first. The value then receives the rows, the
         * bound-field strings taken from them, and the empty flag, and setValue then redraws the
         * text and notifies the listener.
         */
        @Override
        protected void onItemsSelected(Set<DatasourceItem> selectedItems) {
            super.onItemsSelected(selectedItems);
            SListValue value = getParentView().getValue();
            value.setDataSourceItems(selectedItems);
            getItemTransformer().getLabels(selectedItems);
            value.setData(getSelectedItemsFromDSItems(value.getDataSourceItems()));
            value.setEmpty(selectedItems.isEmpty());
            getParentView().setValue(value);
        }

        /**
         * Order follows the selected set and equal values collapse into one. A row missing the
         * field adds a null entry.
         */
        private Set<String> getSelectedItemsFromDSItems(Set<DatasourceItem> data) {
            String fieldName = getControl().getDbOptions().getFieldId();
            Set<String> result = new LinkedHashSet<>();

            for (DatasourceItem item : data) {
                String value = item.getRawValues().get(fieldName);
                result.add(value);
            }
            return result;
        }

        @Override
        public void onCacheReset(DataSourceAdapter dataSourceAdapter) {

        }

        /**
         * A background load only shows the inline spinner. A user load shows a cancelable progress
         * dialog, and cancelling it removes this source as the adapter's listener. If showing the
         * dialog fails, dialog keeps its previous reference, which may be null, and later dismiss
         * calls are wrapped in try blocks.
         */
        @Override
        public void onDataLoadingStarted(final DataSourceAdapter dataSourceAdapter) {
            if (isAutoLoading) {
                getParentView().showInternalProgress(true);
            } else {

                try {
                    dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dataSourceAdapter.setListener(null);
                        }
                    });
                } catch (Exception e) {
                    Timber.e(e.toString());
                }
            }
        }

        /**
         * Every row now held by the adapter is copied (getCurrentCount), not only the
         * newLoadedItems batch.
         */
        @Override
        public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
            List<DatasourceItem> newItems = new ArrayList<>();
            int totalCount = dataSourceAdapter.getCurrentCount();
            String boundFieldId = getControl().getDbOptions().getFieldId();
            // Without a usable bound field there is no label for any row. A user load then opens
            // an empty chooser, and a background load just stops the spinner.
            if (StringUtils.isEmpty(boundFieldId) || "_nodata_".equals(boundFieldId)) {
                Timber.e("Empty bound fieldId. Can't show any data");
                if (!isAutoLoading) {
                    showChoiceDialog(newItems, getControl());
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    }
                } else {
                    getParentView().showInternalProgress(false);
                }
                return;
            }
            for (int i = 0; i < totalCount; i++) {
                newItems.add(dataSourceAdapter.getItem(i));
            }
            // A background load picks the rows whose keys match the checked keys, at most one row
            // per key. For example, checked {"Red","Blue"} against rows Red, Green, Blue, Red
            // selects the first Red and Blue, and the value becomes {"Red","Blue"}.
            if (isAutoLoading) {
                Set<DatasourceItem> selectedItems = new LinkedHashSet<>();
                Set<String> checkedHashes = getCheckedHashes();
                FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
                HashSet<String> found = new HashSet<>();
                for (DatasourceItem newItem : newItems) {
                    String key = transformer.getKey(newItem);
                    if (com.solrafen.snappii.utils.StringUtils.containsTrimSpaces(checkedHashes, key) && found.add(key)) {
                        selectedItems.add(newItem);
                    }
                }
                SListValue value = getParentView().getValue();
                // Fallback for a value restored as plain text. The text is split on the control
                // delimiter, taken as plain text, and the pieces are matched against row keys. A
                // value with nothing picked has no text.
                if (selectedItems.isEmpty()) {
                    String txtValue = value.getTextValue();
                    if (!StringUtils.isEmpty(txtValue)) {
                        String delimiter = getControl().getDelimiter();
                        String[] stringValuesArray = txtValue.split(Pattern.quote(delimiter));
                        for (DatasourceItem newItem : newItems) {
                            String key = transformer.getKey(newItem);
                            if (com.solrafen.snappii.utils.StringUtils.containsTrimSpaces(stringValuesArray, key) && found.add(key)) {
                                selectedItems.add(newItem);
                            }
                        }
                    }
                }
                // The value gets rows, labels and the empty flag before setValue. setValue calls
                // checkByLabels, and checkItems then sets the same rows and keys directly.
                value.setDataSourceItems(selectedItems);
                value.setData(transformer.getLabels(selectedItems));
                value.setEmpty(selectedItems.isEmpty());
                getParentView().setValue(value);
                checkItems(selectedItems);
                getParentView().showInternalProgress(false);
            } else {
                // The chooser is opened before the progress dialog is dismissed.
                showChoiceDialog(newItems, getControl());
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Timber.e(e.toString());
                }
            }
        }

        /**
         * A failed background load is silent apart from hiding the spinner. A failed user load
         * closes the progress dialog and shows the exception message in a toast, or a localized
         * no-connection text when the message is empty.
         */
        @Override
        public void onDataLoadingError(Exception e) {
            if (isAutoLoading) {
                getParentView().showInternalProgress(false);
            } else {
                try {
                    dialog.dismiss();
                } catch (Exception e1) {
                    Timber.e(e1, e.toString());
                }

                String message = e.getMessage();
                if (StringUtils.isEmpty(message)) {
                    message = Utils.getLocalString("noInternetConnection", "No internet connection");
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Label and key are both the raw value of the bound field, so rows with equal field values
         * cannot be told apart, and getLabels and getKeys return one entry for them.
         */
        private final static class DsChooseItemTransformer implements FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> {
            private String fieldId;

            public DsChooseItemTransformer(String fieldId) {
                this.fieldId = fieldId;
            }

            @Override
            public String getLabel(DatasourceItem item) {
                return item.getRawValues().get(fieldId);
            }

            @Override
            public String getKey(DatasourceItem item) {
                return getLabel(item);
            }

            @Override
            public Set<String> getLabels(Set<DatasourceItem> selectedItems) {
                return FluentIterable.from(selectedItems).transform(new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return getLabel(input);
                    }
                }).toSet();
            }

            @Override
            public Set<String> getKeys(Set<DatasourceItem> selectedItems) {
                return FluentIterable.from(selectedItems).transform(new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return getKey(input);
                    }
                }).toSet();
            }
        }
    }

    /**
     * Offers the control's configured option strings, with each string serving as its own label
     * and key. It never loads anything, so refresh and cancelLoading do nothing.
     */
    static class StaticChoicesImpl extends AbstractChoicesSource<String> {
        private StringItemTransformer stringItemTransformer;

        public StaticChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
            super(context, control, multiChoiceView);
        }

        /**
         * The value must be non-null. When it holds data but nothing is checked yet, its strings
         * become the checked keys and are added to the options, so the dialog opens with them
         * checked.
         */
        @Override
        public void showDialog(final Set<String> data) {
            final SListValue value = getParentView().getValue();

            Set<String> valueItems = value.getData();
            Set<String> checkedStringItems = getCheckedHashes();

            if (!valueItems.isEmpty() && checkedStringItems.isEmpty()) {
                checkItems(valueItems);
            }

            final MultipleChoiceList control = getControl();
            CustomListDialog dialog = createStandardDialog(data, control);

            // Adds a neutral button that asks for a new option in a nested dialog. Its OK stays
            // disabled until the text is non-blank; it is disabled only after show, because
            // AlertDialog creates its buttons on show.
            if (control.isAllowAddOptions() && control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {

                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, Utils.getLocalString("multichoiceEnterNewOption"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomListDialog listDialog = (CustomListDialog) dialog;
                        final FilteredChoiceListAdapter<String> adapter = (FilteredChoiceListAdapter<String>) listDialog.getListView().getAdapter();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"));
                        final EditText input = new EditText(getContext());
                        input.setSingleLine(true);
                        builder.setView(input);

                        builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newValue = input.getText().toString();

                                // The new text joins the option set that was passed in and the set
                                // of currently checked items. Single selection keeps only the new
                                // text. For example, checked {"A"} plus new "B" gives {"B"} for
                                // single selection and {"A","B"} for multiple selection, and only
                                // multiple selection reopens the chooser.
                                data.add(newValue);
                                Set<String> selectedItems = adapter.getCheckedItems();
                                value.setData(selectedItems);
                                value.setEmpty(selectedItems.isEmpty());

                                if(control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                                    selectedItems.clear();
                                }

                                selectedItems.add(newValue);

                                value.setData(selectedItems);
                                value.setEmpty(false);

                                getParentView().setValue(value);

                                if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE) {
                                    showDialog(data);
                                }
                        }
                        });

                        final AlertDialog addNewOptionDialog = builder.create();
                        input.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (StringUtils.isNotBlank(input.getText())) {
                                    addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                } else {
                                    addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                }
                            }
                        });

                        addNewOptionDialog.show();
                        addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                });
            }
            dialog.show();
        }

        @Override
        public void refresh() {
            //nothing to do here
        }

        @Override
        public void cancelLoading() {
            //nothing to do here

        }

        /**
         * For static options the labels are the keys, so checking by label is the same as checking
         * the strings themselves.
         */
        @Override
        public void checkByLabels(Set<String> labels) {
            checkItems(labels);
        }

        /**
         * The strings are added to the control's option set first, so values not in the configured
         * list still appear in the dialog. The checked-key set becomes the passed set object
         * itself.
         */
        public void checkItems(Set<String> data) {
            Set<String> options = getControl().getOptions();
            options.addAll(data);
            setCheckedHashes(data);
        }

        @Override
        protected FilteredChoiceListAdapter.ChooseItemTransformer<String> getItemTransformer() {
            if (stringItemTransformer == null) {
                stringItemTransformer = new StringItemTransformer();
            }
            return stringItemTransformer;
        }

        /**
         * The base class stores the picked strings as checked keys; the value then takes them as
         * its data, with empty meaning nothing picked, and goes back through setValue.
         */
        @Override
        protected void onItemsSelected(Set<String> selectedItems) {
            super.onItemsSelected(selectedItems);
            SListValue value = getParentView().getValue();
            value.setData(selectedItems);
            value.setEmpty(selectedItems.isEmpty());
            getParentView().setValue(value);
        }

        private static class StringItemTransformer implements FilteredChoiceListAdapter.ChooseItemTransformer<String> {
            @Override
            public String getLabel(String item) {
                return item;
            }

            @Override
            public String getKey(String item) {
                return item;
            }

            @Override
            public Set<String> getLabels(Set<String> selectedItems) {
                return selectedItems;
            }

            @Override
            public Set<String> getKeys(Set<String> items) {
                return items;
            }
        }

    }

    /**
     * Shared dialog building and checked-key bookkeeping for both choice sources. The type T is
     * the kind of item in the list, and the subclass's transformer turns each item into the label
     * shown and the key stored.
     */
    abstract static class AbstractChoicesSource<T> {
        /**
         * A weak reference, so the source does not keep the Context alive. getContext returns null
         * once it has been collected.
         */
        private WeakReference<Context> contextRef;
        private MultipleChoiceList control;
        private SMultiChoiceView parentView;
        /**
         * Keys of the checked items, in insertion order. It starts empty and is replaced as a
         * whole by setCheckedHashes, not merged.
         */
        private Set<String> checkedHashes = new LinkedHashSet<>();

        public AbstractChoicesSource(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
            this.contextRef = new WeakReference<>(context);
            this.control = control;
            this.parentView = multiChoiceView;
        }

        public abstract void showDialog(Set<String> data);

        public abstract void refresh();

        public abstract void cancelLoading();

        protected abstract FilteredChoiceListAdapter.ChooseItemTransformer<T> getItemTransformer();

        protected MultipleChoiceList getControl() {
            return control;
        }

        protected Context getContext() {
            return contextRef.isEnqueued() && contextRef.get() == null ? null : contextRef.get();
        }

        protected SMultiChoiceView getParentView() {
            return parentView;
        }

        public abstract void checkByLabels(Set<String> labels);

        /**
         * The selection mode comes from the control field, not from the parameter. OK notifies the
         * listener, dismisses the dialog and passes the adapter's checked items to the subclass's
         * onItemsSelected, logging any exception. Cancel adds no action of its own.
         */
        protected CustomListDialog createStandardDialog(Collection<T> data, final MultipleChoiceList multipleChoiceList) {
            final CustomListDialog dialog = new CustomListDialog(getContext());
            final boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
            final FilteredChoiceListAdapter.ChooseItemTransformer<T> transformer = getItemTransformer();

            final FilteredChoiceListAdapter<T> listAdapter = new FilteredChoiceListAdapter<T>(getContext(), isMultiChoice, data, null, transformer);
            dialog.setTitle(Utils.getLocalString("choicesButtonTitle"));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        final UserInputListener listener = getParentView().listener;
                        if (listener != null) {
                            listener.onUserInput();
                        }

                        dialog.dismiss();

                        final Set<T> checkedItems = listAdapter.getCheckedItems();
                        onItemsSelected(checkedItems);
                    } catch (Exception exc) {
                        Timber.e(exc, "Error on choice dialog");
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Applied before the adapter is attached, so the first draw shows the stored
            // selection.
            Set<String> checkedHashes = getCheckedHashes();
            listAdapter.setCheckedKeys(checkedHashes);

            dialog.getListView().setAdapter(listAdapter);
            dialog.getListView().setEmptyView(makeEmptyView());
            dialog.getListView().setChoiceMode(isMultiChoice ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);

            // Unchecks everything in the open dialog only; the stored keys and the value stay as
            // they were unless OK follows.
            dialog.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null);
                }
            });
            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));
            // On show, the empty view is added to the list's parent, because an empty view only
            // appears once it is in the view hierarchy.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AbstractChoicesSource.this.addEmptyView((CustomListDialog) dialogInterface);
                }
            });
            return dialog;
        }

        /**
         * Keeps the picked items' keys, so the next dialog opens with them checked. Subclasses
         * call this first and then write the value.
         */
        protected void onItemsSelected(Set<T> selectedItems) {
            Set<String> keys = getKeysForItems(selectedItems);
            setCheckedHashes(keys);
        }

        /**
         * Keeps the selection order, and items with the same key collapse into one entry.
         */
        private Set<String> getKeysForItems(Set<T> selectedItems) {
            Set<String> keys = new LinkedHashSet<>();
            final FilteredChoiceListAdapter.ChooseItemTransformer<T> transformer = getItemTransformer();
            for (T selectedItem : selectedItems) {
                final String key = transformer.getKey(selectedItem);
                keys.add(key);
            }
            return keys;
        }

        /**
         * getContext must not be null here. The parent view is passed only as the layout root for
         * the inflated view's parameters; the view is not attached to it.
         */
        protected View makeEmptyView() {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View emptyView = inflater.inflate(R.layout.multichoice_empty_view, getParentView(), false);
            final TextView textView = (TextView) emptyView.findViewById(R.id.multichoice_empty_text_view);
            textView.setText("No data");
            return emptyView;
        }

        /**
         * Builds a fresh empty view, adds it next to the list, and registers it, replacing the
         * unattached one set while the dialog was built.
         */
        protected void addEmptyView(CustomListDialog dialog) {
            View emptyView = makeEmptyView();
            ((ViewGroup) dialog.getListView().getParent()).addView(emptyView);
            dialog.getListView().setEmptyView(emptyView);
        }

        void setCheckedHashes(Set<String> checkedItemIds) {
            this.checkedHashes = checkedItemIds;
        }

        Set<String> getCheckedHashes() {
            return checkedHashes;
        }
    }

}
