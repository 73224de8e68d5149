package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.snappii.config.controls.dynamic.DynamicControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.listeners.SearchValueChangeListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SFormButtonClick;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The list of an advanced control's rows: each row shows its fields' values. A list with a server
 * filter shows the rows that the filter picks with the form's values, in the order that the user
 * picked, else in the control's own, and of those the ones that the user's advanced search picks.
 * A tap on a row opens its detail view on it, else, for a user who may change the rows, its update
 * form; a list may offer its advanced search and, to a user who may add rows, its add form above
 * the rows. A list of the user's favourites shows each favourite that refers to a row with the
 * values of that row, and a tap opens the row in the detail view of the list that it was kept from.
 */
public class SAdvancedListView extends ListView implements Refreshable, DataSourceAdapter.Listener, AdapterView.OnItemClickListener {
    private final AdvancedControl control;
    private final String filterKey;
    private final ArrayAdapter<String> rows;
    private final List<DatasourceItem> items = new ArrayList<>();
    private final Map<DatasourceItem, DatasourceItem> referenced = new HashMap<>();
    private DataSourceAdapter loading;

    /**
     * @param filterKey the key of the form's window that the filter's values are kept under
     */
    public SAdvancedListView(Context context, AdvancedControl control, String filterKey) {
        super(context);
        this.control = control;
        this.filterKey = filterKey;
        if (control instanceof AdvancedList) {
            addButtons((AdvancedList) control);
        }
        rows = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setAdapter(rows);
        setOnItemClickListener(this);
        refresh();
    }

    /**
     * The advanced control whose rows the list shows.
     */
    public String getControlId() {
        return control.getControlId();
    }

    /**
     * Loads the rows again; a filter that lacks its values shows none.
     */
    @Override
    public void refresh() {
        if (loading != null) {
            loading.setListener(null);
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setPageSize(Integer.MAX_VALUE);
        if (control instanceof AdvancedList) {
            AdvancedList list = (AdvancedList) control;
            if (!list.isFilterReady(filterKey)) {
                items.clear();
                rows.clear();
                return;
            }
            boolean userSort = list.getClientSortOptions() != null && !list.getClientSortOptions().isEmpty();
            query.setSortOptions(userSort ? list.getClientSortOptions() : list.getSortOptions());
            list.getServerSearchOptions().assignToQuery(filterKey, query);
            query.getWhereItems().addAll(list.getAdvancedSearchWhereItems());
        }
        // a removed row, which stays flagged deleted, shows no more
        DataField deleted = new DataField();
        deleted.setId(DataField.IS_DELETED);
        query.getWhereItems().add(new WhereItem(deleted, AdvancedSearchCondition.EQUALS, "False", "AND"));
        loading = new DataSourceAdapter(query, NewSnappiiRequestor.getSharedInstance());
        loading.setListener(this);
        Integer oAuthDataSourceId = OAuthHelper.getOAuthDatasourceId(control);
        if (oAuthDataSourceId == null) {
            loading.loadMore();
            return;
        }
        // a web service that needs the user's OAuth sign-in loads its rows after it; a closed
        // sign-in shows none
        final DataSourceAdapter signedIn = loading;
        OAuthHelper.startOAuth(oAuthDataSourceId, getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer dataSourceId) {
                        if (dataSourceId != null) {
                            signedIn.loadMore();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Timber.e(e);
                    }
                });
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter, final List<DatasourceItem> newLoadedItems) {
        final List<DatasourceItem> references = new ArrayList<>();
        for (DatasourceItem item : newLoadedItems) {
            if (FavoritesUtils.isFavoritesControl(control) && FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                references.add(item);
            }
        }
        if (references.isEmpty()) {
            show(newLoadedItems);
            return;
        }
        // the rows that the favourites refer to, read in the background
        FavoritesUtils.loadObservableReferencedItems(references)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<DatasourceItem>>() {
                    @Override
                    public void call(List<DatasourceItem> parents) {
                        referenced.clear();
                        List<DatasourceItem> shown = new ArrayList<>();
                        for (DatasourceItem item : newLoadedItems) {
                            DatasourceItem parent = references.contains(item) ? findReferenced(item, parents) : item;
                            // a favourite whose row is gone shows no more
                            if (parent != null) {
                                DatasourceItem row = parent == item ? item : FavoritesUtils.getMappedItem(item, parent);
                                referenced.put(row, parent);
                                shown.add(row);
                            }
                        }
                        show(shown);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Timber.e(e);
                    }
                });
    }

    private static DatasourceItem findReferenced(DatasourceItem favorite, List<DatasourceItem> parents) {
        for (DatasourceItem parent : parents) {
            if (parent.getDataSourceId() == FavoritesUtils.getParentDataSourceId(favorite)
                    && FavoritesUtils.getParentPk(favorite).equals(parent.getPrimaryKey())) {
                return parent;
            }
        }
        return null;
    }

    private void show(List<DatasourceItem> newLoadedItems) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        items.clear();
        items.addAll(newLoadedItems);
        rows.clear();
        for (DatasourceItem item : newLoadedItems) {
            List<String> cells = new ArrayList<>();
            for (DataField field : dataSource.getFields()) {
                String cell = item.getRawValues().get(field.getId());
                if (StringUtils.isNotEmpty(cell)) {
                    cells.add(cell);
                }
            }
            rows.add(TextUtils.join(" | ", cells));
        }
    }

    @Override
    public void onCacheReset(DataSourceAdapter dataSourceAdapter) {
    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
    }

    @Override
    public void onDataLoadingError(Exception e) {
        Timber.e(e);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DatasourceItem item = items.get(position - getHeaderViewsCount());
        String formId = control.getDetailViewControlId();
        String listId = getControlId();
        // a favourite that refers to a row opens the row in its list's detail view, as that list's row
        if (StringUtils.isNotEmpty(FavoritesUtils.getDetailViewId(item))) {
            formId = FavoritesUtils.getDetailViewId(item);
            listId = item.getRawValues().get(FavoritesUtils.FAV_FIELD_REF_ID);
            item = referenced.get(item);
        }
        if (SnappiiApplication.getConfig().getControlById(formId) == null) {
            if (!(control instanceof AdvancedList) || !((AdvancedList) control).isUserHasUpdatePermission()) {
                return;
            }
            formId = getForm(((AdvancedList) control).getUpdateFormControlId(), DataSourceEnums.SubmissionType.UPDATE);
        }
        open(formId, item, listId);
    }

    /**
     * The id of the form that the config gives, else of the form that the app builds from the
     * data source's fields.
     */
    private String getForm(String configured, DataSourceEnums.SubmissionType submissionType) {
        Config config = SnappiiApplication.getConfig();
        if (config.getControlById(configured) != null) {
            return configured;
        }
        AdvancedControlDefaultForm form = new AdvancedControlDefaultForm(control, submissionType,
                getControlId() + "-" + submissionType.name().toLowerCase());
        config.addControlToControlMap(form.getControl(config));
        return form.getControlId();
    }

    /**
     * Opens the form on the row of the list listId as the list's buttons do; a form that the app
     * builds reads no filter, and opens as it is.
     */
    private void open(String formId, DatasourceItem item, String listId) {
        SFormValue row = new SFormValue(listId);
        row.setDatasourceItem(item);
        if (SnappiiApplication.getConfig().getControlById(formId) instanceof DynamicControl) {
            new SFormButtonClick(formId, row, filterKey).execute();
            return;
        }
        new SButtonActionFactory()
                .setFormValue(row)
                .setRequestor(NewSnappiiRequestor.getSharedInstance())
                .setParentView(this)
                .setKey(filterKey)
                .getListener(new RowView(getContext(), formId, row))
                .execute();
    }

    private void addButtons(final AdvancedList list) {
        LinearLayout buttons = new LinearLayout(getContext());
        if (list.isShowAdvancedSearchButton()) {
            Button search = new Button(getContext());
            search.setText(Utils.getLocalString("searchButton", "Search"));
            search.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSearch(list);
                }
            });
            buttons.addView(search);
        }
        if (list.isUserHasAddPermission()) {
            Button add = new Button(getContext());
            add.setText(Utils.getLocalString("addButton", "Add"));
            add.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    open(getForm(list.getAddFormControlId(), DataSourceEnums.SubmissionType.ADD),
                            DatasourceItem.createEmptyChild(null, control.getDataSourceId()), getControlId());
                }
            });
            buttons.addView(add);
        }
        if (buttons.getChildCount() > 0) {
            addHeaderView(buttons, null, false);
        }
    }

    /**
     * The advanced search: a value to look for in each of the data source's fields shown, a range
     * for numbers and dates. The fields filled are the list's search until the next one.
     */
    private void showSearch(final AdvancedList list) {
        final List<WhereItem> conditions = new ArrayList<>();
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        for (DataField field : SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId()).getFields()) {
            if (!field.isHidden()) {
                boolean range = "numeric".equals(field.getFieldType()) || DateTimeUtils.isDateDataField(field.getFieldType());
                WhereItem condition = new WhereItem(field, range ? AdvancedSearchCondition.RANGE : AdvancedSearchCondition.EQUALS, "", "AND");
                conditions.add(condition);
                String name = list.getLocalizedFieldName(field);
                fields.addView(searchField(range ? name + " \u2265" : name, condition, "from"));
                if (range) {
                    fields.addView(searchField(name + " \u2264", condition, "to"));
                }
            }
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(fields);
        new AlertDialog.Builder(getContext())
                .setView(scroll)
                .setPositiveButton(Utils.getLocalString("searchButton", "Search"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        list.getAdvancedSearchWhereItems().clear();
                        for (WhereItem condition : conditions) {
                            if (StringUtils.isNotBlank(StringUtils.join(condition.getQueryVars().values(), ""))) {
                                list.getAdvancedSearchWhereItems().add(condition);
                            }
                        }
                        refresh();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private EditText searchField(String hint, WhereItem condition, String key) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.addTextChangedListener(new SearchValueChangeListener(condition, key));
        return field;
    }

    /**
     * A tapped row, or the add button, as the list's button: the row's values and the form that
     * the tap opens on them.
     */
    private static class RowView extends View implements SView<SFormValue> {
        private String formId;
        private SFormValue row;

        RowView(Context context, String formId, SFormValue row) {
            super(context);
            this.formId = formId;
            this.row = row;
        }

        @Override
        public SFormValue getValue() {
            return row;
        }

        @Override
        public void setValue(SFormValue value) {
            row = value;
        }

        @Override
        public String getControlId() {
            return formId;
        }

        @Override
        public void setControlId(String controlId) {
            formId = controlId;
        }

        @Override
        public SnappiiFrame getFrame() {
            return null;
        }

        @Override
        public void setFrame(SnappiiFrame frame) {
        }

        @Override
        public boolean isViewEnabled() {
            return isEnabled();
        }

        @Override
        public void setViewEnabled(boolean isEnabled) {
            setEnabled(isEnabled);
        }

        @Override
        public boolean isVisible() {
            return getVisibility() == VISIBLE;
        }

        @Override
        public void setVisible(boolean isVisible) {
            setVisibility(isVisible ? VISIBLE : GONE);
        }

        @Override
        public void setSViewListener(SViewListener listener) {
        }
    }
}
