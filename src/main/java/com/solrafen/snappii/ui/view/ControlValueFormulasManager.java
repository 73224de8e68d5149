/*
 * Works out the formula-driven state of one form's controls: their values, default values,
 * file-mapping values, enabled state, visibility and the visibility of container pages. For each
 * control it builds Calculation objects and links each one to the controls it reads, using the
 * control-name-to-id map. It then evaluates a formula by replacing every variable tag with a value
 * taken from the form, its parent form or its data source item. Each result goes to a
 * CalculationListener and from there to the goal-specific On*Listener the UI has registered. While
 * a batch with a completion callback runs, a temporary listener overrides the default one.
 * Server-filtered controls are not evaluated as expressions; they get their values from data
 * source refresh tasks, which run synchronously or asynchronously depending on a constructor flag.
 */
package com.solrafen.snappii.ui.view;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.sources.PaymentSourceFactory;
import com.solrafen.snappii.payments.sources.PaymentSourceImpl;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView.RefreshTask;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView.RefreshTask.RefreshListener;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView.RefreshTaskAsync;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView.RefreshTaskSync;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCalculatedFieldValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ControlValueFormulasManager extends FormulasManagerBase {

    /**
     * Payment markers. A numeric CalculatedField whose whole formula equals one of these strings
     * gets its value from the payment details instead of from the expression engine.
     */
    private final static String SHIPPING_AMOUNT = "SHIPPING_AMOUNT()";
    private final static String TAX_AMOUNT = "TAX_AMOUNT()";
    private final static String SUBTOTAL = "SUBTOTAL()";
    private final static String TOTAL = "TOTAL()";
    /**
     * Each listener receives the results of one calculation goal; while a listener is null,
     * notifyValueRecalculated drops the results of that goal.
     */
    private OnValueRecalculatedListener valueRecalculatedListener;
    private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
    private OnEnableRecalculatedListener enableRecalculatedListener;
    private OnShowRecalculatedListener showRecalculatedListener;
    private OnShowListRecalculatedListener showListRecalculatedListener;
    private OnItemListValueRecalculatedListener itemListValueRecalculatedListener;

    /**
     * The form the formulas read from. It also supplies the data source item, the parent form and
     * the shipping address used for payment amounts.
     */
    private SFormValue formValue;

    /**
     * Every calculation, captured in postprocessCalculations before the manual ones are removed.
     * The id-based recalculate methods iterate this list, so they can still run calculations owned
     * by calculate and select buttons; getCalculations() no longer contains those.
     */
    private List<Calculation> allCalculations = new ArrayList<>();

    /**
     * Maps a control name to its control id, so that tag names can be turned into ids. If two
     * controls share a name, the one met later in getButtons() wins, because put overwrites.
     */
    private Map<String, String> controlNames;

    /**
     * When true, VALUE and DEFAULT_VALUE calculations of controls targeted by calculate or select
     * buttons stay in the automatic calculation list.
     */
    private final boolean keepManualCalculations;
    private FormulasManagerBase.CalculationListener defaultCalculationListener = new DefaultCalculationListener();
    /**
     * Set only while a batch started by recalculateControls(ids, listener) or
     * recalculateAll(listener) is in progress, and reset to null when that batch completes;
     * getCalculationListener prefers it over the default listener.
     */
    private FormulasManagerBase.CalculationListener calculationListener = null;

    /**
     * Decides whether data source calculated fields are refreshed with RefreshTaskSync or with
     * RefreshTaskAsync.
     */
    private final boolean syncCalculations;

    /**
     * When true, parentfield tags are not resolved from the parent form: isParentFormValue returns
     * false, and processCustomCalculations keeps the control's stored value.
     */
    private boolean notRecalculateParent = false;

    /**
     * Copy constructor. The calculation list and the name map go into new containers, and the form
     * value is cloned under the same control id. The listener fields, calculationListener and
     * notRecalculateParent are not copied, so the copy starts with no listeners and with
     * notRecalculateParent false.
     */
    public ControlValueFormulasManager(ControlValueFormulasManager copyFrom) {
        super(copyFrom);
        allCalculations = new ArrayList<>(copyFrom.allCalculations);
        keepManualCalculations = copyFrom.keepManualCalculations;
        controlNames = new HashMap<>(copyFrom.controlNames);
        formValue = copyFrom.formValue.clone(copyFrom.formValue.getControlId());
        syncCalculations = copyFrom.syncCalculations;
    }

    /**
     * Stores the form and the flags first, because init() and the overrides it leads to read them.
     */
    public ControlValueFormulasManager(Collection<Control> buttons, SFormValue formValue, boolean keepManualCalculations, boolean syncCalculations) {
        super(buttons);
        this.formValue = formValue;
        this.keepManualCalculations = keepManualCalculations;
        this.syncCalculations = syncCalculations;
        init();
    }

    public boolean isNotRecalculateParent() {
        return notRecalculateParent;
    }

    public void setNotRecalculateParent(boolean notRecalculateParent) {
        this.notRecalculateParent = notRecalculateParent;
    }

    @Override
    protected void init() {
        // The name map is built before super.init() because fillDependencies and the variable
        // lookups resolve names through controlNames, and they may be reached from the base
        // initialisation. Controls with a blank name get no entry and cannot be referenced from
        // formulas.
        controlNames = new HashMap<>();
        for (Control button : getButtons()) {
            String name = button.getName();
            if (StringUtils.isNotBlank(name)) {
                String controlId = button.getControlId();
                controlNames.put(name, controlId);
            }
        }
        super.init();
    }

    public ControlValueFormulasManager(Collection<Control> buttons, SFormValue formValue) {
        this(buttons, formValue, false, false);
    }

    /**
     * One control can produce several calculations; each check below adds its own. For example, a
     * TextInput with non-blank enabling and viewing formulas yields an ENABLE and a SHOW
     * calculation. DSCalculatedField is excluded from the formula-based VALUE calculation because
     * the server-filtered branch gives it an empty-formula VALUE calculation instead.
     */
    @Override
    protected List<? extends Calculation> getCalculationsFor(Control button) {
        List<Calculation> calculations = new ArrayList<>();
        String controlId = button.getControlId();
        Formula valueFormula;
        if (button instanceof CalculatedField && !(button instanceof DSCalculatedField)) {
            CalculatedField calculatedField = (CalculatedField) button;
            String formula = calculatedField.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                valueFormula = new Formula(formula);
                calculation.setControlId(controlId);
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }
        // Adds one ITEM_LIST_VALUE calculation for each mapping that has a non-blank input field
        // id. That id is used as the formula text, and getCalculatedFieldType later passes it to
        // getFieldDataType to find the type.
        if (button instanceof FileUploadInput) {
            for (DataMapping mapping : ((FileUploadInput) button).getFieldsMappings()) {
                String formula = mapping.getInputFieldId();
                if (StringUtils.isNotBlank(formula)) {
                    Calculation calculation = new Calculation();
                    valueFormula = new Formula(formula);
                    calculation.setControlId(controlId);
                    calculation.setFormula(valueFormula);
                    calculation.setGoal(CalculationGoal.ITEM_LIST_VALUE);
                    calculations.add(calculation);
                }
            }
        }
        // The server-filtered control is either the button itself or the control a container
        // wraps. The calculation is keyed by that inner control's id, so results target the
        // wrapped control. It is created only when filter variables exist, or when the outer
        // button is a DSCalculatedField.
        if (button instanceof ServerFilteredControl || button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl) {
            Control wrappedControl;
            if (button.isControlContainer()) {
                wrappedControl = button.getWrappedControl();
            } else {
                wrappedControl = button;
            }
            List<String> filterVariables = ((ServerFilteredControl) wrappedControl).getFilterVariables();
            if ((filterVariables != null && !filterVariables.isEmpty()) || button instanceof DSCalculatedField) {
                Calculation calculation = new Calculation();
                calculation.setControlId(wrappedControl.getControlId());
                // The formula is empty: recalculate sends this control to
                // recalculateServerFiltered, and fillDependencies takes the dependencies from the
                // filter variables rather than from formula text.
                valueFormula = new Formula("");
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }
        final Formula enablingFormula = button.getEnablingFormula();
        if (enablingFormula != null) {
            // Labels that belong to a button get no ENABLE calculation here and no SHOW
            // calculation below.
            if (button instanceof Label && ((Label) button).isForButton()) {
                //skip
            } else {
                if (StringUtils.isNotBlank(enablingFormula.getFormula())) {
                    Calculation calculation = new Calculation();
                    calculation.setControlId(controlId);
                    calculation.setGoal(CalculationGoal.ENABLE);
                    calculation.setFormula(enablingFormula);
                    calculations.add(calculation);
                }
            }
        }
        // Each ExpandedSnappiiPage with a non-blank showing formula yields a SHOW_LIST
        // calculation. It is keyed by the container's id and carries the page id as its child id,
        // so the listener can toggle one page.
        if (button instanceof ContainerControl) {
            List<SnappiiPage> pages = button.getPages();
            for (SnappiiPage page : pages) {
                if (page instanceof ExpandedSnappiiPage) {
                    ExpandedSnappiiPage expandedSnappiiPage = (ExpandedSnappiiPage) page;
                    String pageId = expandedSnappiiPage.getPageId();
                    final Formula showingFormula = expandedSnappiiPage.getShowingFormula();
                    if (showingFormula != null) {
                        if (StringUtils.isNotBlank(showingFormula.getFormula())) {
                            Calculation calculation = new Calculation();
                            calculation.setControlId(controlId);
                            calculation.setChildId(pageId);
                            calculation.setGoal(CalculationGoal.SHOW_LIST);
                            calculation.setFormula(showingFormula);
                            calculations.add(calculation);
                        }
                    }
                }
            }
        }
        Formula viewFormula = button.getViewingFormula();
        if (viewFormula != null) {
            if (button instanceof Label && ((Label) button).isForButton()) {
                //skip
            } else {
                if (StringUtils.isNotBlank(viewFormula.getFormula())) {
                    Calculation calculation = new Calculation();
                    calculation.setControlId(controlId);
                    calculation.setGoal(CalculationGoal.SHOW);
                    calculation.setFormula(viewFormula);
                    calculations.add(calculation);
                }
            }
        }
        return calculations;
    }

    @Override
    protected void postprocessCalculations() {
        super.postprocessCalculations();
        allCalculations = new ArrayList<>(getCalculations());
        if (!keepManualCalculations) {
            //remove value calculations of controls handled by calculate and select buttons
            List<Calculation> manualCalculation = new ArrayList<>();
            for (Control button : getButtons()) {
                if (button instanceof CalculateButton || button instanceof SelectButton) {
                    List<String> ids;
                    if (button instanceof CalculateButton) {
                        ids = ((CalculateButton) button).getCalculatedFieldsId();
                    } else {
                        ids = ((SelectButton) button).getSelectControls();
                    }
                    Iterator<Calculation> iterator = allCalculations.iterator();
                    while (iterator.hasNext()) {
                        Calculation next = iterator.next();
                        final String controlId = next.getControlId();
                        if (ids.contains(controlId)) {
                            if (next.getGoal() == CalculationGoal.DEFAULT_VALUE || next.getGoal() == CalculationGoal.VALUE) {
                                manualCalculation.add(next);
                            }
                        }
                    }
                }
            }
            getCalculations().removeAll(manualCalculation);
        }
    }

    @Override
    protected void fillDependencies(Calculation calculation) {
        Config config = SnappiiApplication.getConfig();
        Control control = config.getControlById(calculation.getControlId());
        Timber.d("Dependencies for: " + control + " : " + calculation.getGoal() + " " + calculation.getFormula().getFormula());

        List<String> dependsOf = new ArrayList<>();

        List<String> dependedControlNames = new ArrayList<>();

        //filter variables dependencies
        if (control instanceof ServerFilteredControl && (calculation.getGoal() == CalculationGoal.VALUE || calculation.getGoal() == CalculationGoal.DEFAULT_VALUE)) {
            ServerFilteredControl sfControl = (ServerFilteredControl) (control.isControlContainer() ? control.getWrappedControl() : control);
            List<String> dependencies = sfControl.getFilterVariables();
            if (dependencies != null) {
                for (String s : dependencies) {
                    dependedControlNames.add(s.replace("<", "").replace(">", ""));
                }
            }
        } else {
            //formula dependencies
            Formula formula = calculation.getFormula();
            Matcher matcher = FormulasEngine.variablesPattern.matcher(formula.getFormula());
            while (matcher.find()) {
                final String full = matcher.group(0);
                if (!ArrayUtils.contains(UserLoginInfo.USER_VALUES, full)
                        && !ArrayUtils.contains(Utils.DEVICE_VALUES, full)) {
                    String[] name = matcher.group(1).split("\\.");

                    Timber.d("Field: " + StringUtils.join(name, "."));

                    String controlName = name[0];
                    dependedControlNames.add(controlName);
                }
            }
        }
        // Only names in controlNames become dependency ids. Names such as "current.x" or
        // "parentfield.x" have no entry, so they are logged and add no dependency.
        for (String controlName : dependedControlNames) {
            if (controlNames.containsKey(controlName)) {
                String dependId = controlNames.get(controlName);
                dependsOf.add(dependId);
            } else {
                Timber.e("Undefined field: " + controlName);
            }
        }

        if (!dependsOf.isEmpty())
            calculation.getDependsOn().addAll(dependsOf);
    }

    /**
     * Uses whatever listener is current, so if a tracked batch is in progress, these results also
     * count toward that batch.
     */
    public void recalculateControls(Collection<String> controlIds) {
        recalculateControlsInternal(controlIds, getCalculationListener());
    }

    /**
     * Runs the calculations of the given controls and calls listener once with (null, null) when
     * tracking drains; a null or empty collection triggers the callback at once. Tracking works by
     * control id: when a result arrives, each VALUE, DEFAULT_VALUE or ITEM_LIST_VALUE calculation
     * that depends on it has its control id moved to the end of the pending list. For example,
     * pending [A], A finishes, B depends on A: the list becomes [A, B], then [B], and the batch
     * waits for a result from B.
     */
    public void recalculateControls(Collection<String> controlIds, final CalculationListener listener) {
        if (controlIds == null || controlIds.isEmpty()) {
            listener.calculationFinished(null, null);
            return;
        }
        final List<String> pendingCalculations = new ArrayList<>(controlIds);
        calculationListener = new DefaultCalculationListener() {
            @Override
            public void calculationFinished(Calculation calculation, SValue value) {
                //put all calculations depended on this to the pending list
                List<Calculation> dependedCalculations = getDependedCalculations(calculation.getControlId());
                for (Calculation dependedCalculation : dependedCalculations) {
                    CalculationGoal dependedGoal = dependedCalculation.getGoal();
                    if (!(CalculationGoal.VALUE.equals(dependedGoal) ||
                            CalculationGoal.DEFAULT_VALUE.equals(dependedGoal) ||
                            CalculationGoal.ITEM_LIST_VALUE.equals(dependedGoal))) {
                        continue;
                    }
                    //if control was calculated and some other calculations depend on it - add those calculations at the end
                    if (pendingCalculations.contains(dependedCalculation.getControlId())) {
                        pendingCalculations.remove(dependedCalculation.getControlId());
                    }
                    pendingCalculations.add(dependedCalculation.getControlId());

                }
                super.calculationFinished(calculation, value);
                // Removes one occurrence of the id. The first result reported for a control
                // therefore clears it, even when that control has several calculations.
                pendingCalculations.remove(calculation.getControlId());
                if (pendingCalculations.isEmpty()) {
                    calculationListener = null;
                    listener.calculationFinished(null, null);
                }
            }
        };
        recalculateControlsInternal(controlIds, getCalculationListener());
    }

    /**
     * Runs only the automatic calculations whose dependsOn is empty; manual calculations are not
     * included.
     */
    public void recalculateIndependent() {
        Collection<Calculation> independentCalculations = getIndependentCalculations();
        recalculate(independentCalculations);
    }

    /**
     * The local list shadows the field: it is the automatic list from getCalculations(), not the
     * snapshot. Here tracking is per Calculation object, and the callback fires once every pending
     * calculation has reported. An empty or null list triggers the callback immediately.
     */
    public void recalculateAll(final CalculationListener listener) {
        final List<Calculation> allCalculations = getCalculations();
        if (allCalculations == null || allCalculations.isEmpty()) {
            listener.calculationFinished(null, null);
        } else {
            final List<Calculation> pendingCalculations = new ArrayList<>(allCalculations);
            calculationListener = new DefaultCalculationListener() {
                @Override
                public void calculationFinished(Calculation calculation, SValue value) {
                    super.calculationFinished(calculation, value);
                    pendingCalculations.remove(calculation);
                    if (pendingCalculations.isEmpty()) {
                        calculationListener = null;
                        listener.calculationFinished(null, null);
                    }
                }
            };
            recalculateAll();
        }
    }

    /**
     * Scans the snapshot, so manual calculations are included. The HashSet gives constant-time
     * membership checks and removes duplicate ids.
     */
    private void recalculateControlsInternal(Collection<String> controlIds, CalculationListener listener) {
        final Set<String> toRecalculate = new HashSet<>(controlIds);
        for (Calculation calculation : allCalculations) {
            if (toRecalculate.contains(calculation.getControlId())) {
                recalculate(calculation, listener);
            }
        }
    }

    /**
     * Runs every calculation of that control from the snapshot, whatever its goal.
     */
    public void recalculateControl(String controlId) {
        for (Calculation calculation : allCalculations) {
            if (StringUtils.equals(calculation.getControlId(), controlId)) {
                recalculate(calculation, getCalculationListener());
            }
        }
    }

    /**
     * Builds fresh calculations from the controls through getCalculationsFor instead of looking
     * them up. These objects never pass through fillDependencies, and only those whose goal is in
     * goals are run; an empty goals array runs nothing.
     */
    public void recalculateControls(Collection<Control> controls, CalculationGoal... goals) {
        if (!controls.isEmpty()) {
            final Predicate predicate = new CalculationGoalPredicate(goals);
            final List<Calculation> targetGoalsCalculation = new ArrayList<>();
            for (final Control control : controls) {
                final List<? extends Calculation> calculations = getCalculationsFor(control);
                Collection<? extends Calculation> selectedCalculations = Collections2.filter(calculations, predicate);
                targetGoalsCalculation.addAll(selectedCalculations);
            }
            recalculate(targetGoalsCalculation);
        }
    }

    /**
     * Collects the id of each button. For a container wrapping a server-filtered control it also
     * adds the wrapped id; for a ContainerControl it adds the ids of all nested controls. Only
     * calculations in the automatic list are run, so targets of calculate and select buttons are
     * skipped unless keepManualCalculations is set.
     */
    public void recalculateControlIfAuto(List<Control> snappiiButtons) {
        List<Calculation> autoCalculations = getCalculations();
        final Set<String> buttonIdsToRecalculate = new HashSet<>();

        for (Control button : snappiiButtons) {
            if (button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl) {
                buttonIdsToRecalculate.add(button.getWrappedControl().getControlId());
            } else if (button instanceof ContainerControl) {
                List<SnappiiPage> pages = button.getPages();
                List<String> containerControls = getAllControlIds(pages);
                buttonIdsToRecalculate.addAll(containerControls);
            }
            buttonIdsToRecalculate.add(button.getControlId());
        }
        Collection<Calculation> calculations = Collections2.filter(autoCalculations, new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return buttonIdsToRecalculate.contains(calculation.getControlId());
            }
        });
        for (Calculation calculation : calculations) {
            recalculate(calculation, getCalculationListener());
        }
    }

    /**
     * Depth-first: each control's id is followed by the ids of controls inside its own pages.
     */
    private List<String> getAllControlIds(List<SnappiiPage> containerPages) {
        List<String> controlIds = new ArrayList<>();
        for (SnappiiPage page : containerPages) {
            for (Control control : page.getControls()) {
                controlIds.add(control.getControlId());
                if (control instanceof ContainerControl) {
                    List<String> containerControlIds = getAllControlIds(control.getPages());
                    controlIds.addAll(containerControlIds);
                }
            }
        }
        return controlIds;
    }

    @Override
    protected void recalculate(Calculation calculation, CalculationListener listener) {
        if (calculation != null) {
            String formula = calculation.getFormula().getFormula();
            String result;
            switch (calculation.getGoal()) {
                case VALUE:
                case ITEM_LIST_VALUE:
                case DEFAULT_VALUE:
                    Control control = getControl(calculation.getControlId());
                    Timber.d("Calculation for:" + control.getName() + " Id=" + control.getControlId());
                    if (isServerFilteredControl(control)) {
                        recalculateServerFiltered(calculation, listener);
                        return;
                    }

                    DataType typeCalculatedField = getCalculatedFieldType(control, formula);

                    result = calculationProcessing(control, formula, typeCalculatedField);

                    SValue sValue = new SValue(calculation.getControlId());
                    sValue.setTextValue(result);

                    // For CalculatedField, a NUMBER with empty text is marked empty, and the date
                    // and time types are wrapped in an SCalendarValue formatted by the field type.
                    // Other field types keep the plain SValue.
                    if (control instanceof CalculatedField) {
                        DataType fieldType = ((CalculatedField) control).getFieldType();
                        switch (fieldType) {
                            case NUMBER:
                                if (StringUtils.isEmpty(result)) {
                                    sValue.setEmpty(true);
                                }
                                break;
                            case DATE:
                            case DATETIME:
                            case TIME:
                            case FULL_TIME:
                                SCalendarValue calendarValue = new SCalendarValue(calculation.getControlId());
                                calendarValue.setFormat(fieldType);
                                calendarValue.setTextValue(result);
                                sValue = calendarValue;
                                break;
                        }
                    }

                    listener.calculationFinished(calculation, sValue);
                    break;
                case ENABLE:
                case SHOW:
                case SHOW_LIST:
                    result = recalculate(formula, DataType.BOOLEAN);

                    SValue sBooleanValue = new SValue(calculation.getControlId());
                    sBooleanValue.setTextValue(result);

                    listener.calculationFinished(calculation, sBooleanValue);
                    break;
            }
        }
    }

    /**
     * Exact whole-string comparison: "TOTAL()" matches, but "TOTAL() + 1" goes to the expression
     * path instead.
     */
    private boolean isPaymentAmountFormula(String formula) {
        return SHIPPING_AMOUNT.equals(formula) || TAX_AMOUNT.equals(formula) || SUBTOTAL.equals(formula) || TOTAL.equals(formula);
    }

    /**
     * Tests only the control itself, not a control wrapped by a container; subclasses may override
     * this.
     */
    protected boolean isServerFilteredControl(Control control) {
        return (control instanceof ServerFilteredControl);
    }

    /**
     * TextInput types are reduced to NUMBER, CURRENCY or TEXT; any other TextInput data type
     * becomes TEXT. A control type not listed yields null, and calculationProcessing then returns
     * "" without evaluating the formula.
     */
    protected DataType getCalculatedFieldType(Control control, String formula) {
        DataType type = null;
        if (control instanceof CalculatedField) {
            CalculatedField calculatedField = (CalculatedField) control;
            type = calculatedField.getFieldType();
        } else if (control instanceof TextInput) {
            DataType dataType = ((TextInput) control).getDataType();
            switch (dataType) {
                case NUMBER:
                    dataType = DataType.NUMBER;
                    break;
                case CURRENCY:
                    dataType = DataType.CURRENCY;
                    break;
                default:
                    dataType = DataType.TEXT;
                    break;
            }
            type = dataType;
        } else if (control instanceof DatetimeInput) {
            type = ((DatetimeInput) control).getFormat();
        } else if (control instanceof FileUploadInput) {
            type = ((FileUploadInput) control).getFieldDataType(formula);
        } else if (control instanceof LocationInput) {
            type = DataType.TEXT;
        }
        return type;
    }

    /**
     * Order of precedence: payment markers, then the kept parent value, then normal expression
     * evaluation.
     */
    private String calculationProcessing(Control control, String formula, DataType type) {
        String result = "";
        if (type != null) {
            if (control instanceof CalculatedField && type.equals(DataType.NUMBER) && isPaymentAmountFormula(formula)) {
                result = recalculatePaymentAmount(formula);
            } else {
                String customCalculated = processCustomCalculations(formula, control);
                if (customCalculated != null) {
                    result = customCalculated;
                } else {
                    result = recalculate(formula, type);
                }
            }
        }
        return result;
    }

    /**
     * Only when parent recalculation is off and the formula mentions "<parentfield.". It then
     * returns the control's stored text, so the value stays as it was. With no stored value it
     * returns null, and normal evaluation follows without parentfield resolution.
     */
    private String processCustomCalculations(String formula, Control control) {
        String customCalculationValue = null;
        if (formula.contains("<parentfield.") && isNotRecalculateParent()) {
            SValue valueByControlId = formValue.getValueByControlId(control.getControlId());
            if (valueByControlId != null) {
                customCalculationValue = valueByControlId.getTextValue();
            }
        }
        return customCalculationValue;
    }

    /**
     * Writes the current form values into the control's filter before refreshing, so the refresh
     * uses up-to-date inputs. Data source fields are refreshed through a task; advanced controls
     * report an empty value; any other server-filtered control reports its label as its value.
     */
    private void recalculateServerFiltered(final Calculation calculation, final CalculationListener listener) {
        Config config = SnappiiApplication.getConfig();
        Control button = config.getControlById(calculation.getControlId());
        ServerFilteredControl control = (ServerFilteredControl) button;
        assignReplaceValuesToFilter(control);
        if (control instanceof DSCalculatedField) {
            calculateInDataSource(calculation, listener);
        } else if (control instanceof AdvancedControl) {
            recalculateAdvancedControl(calculation, listener);
        } else {
            String result = button.getLabel();
            SValue sValue = new SValue(calculation.getControlId());
            sValue.setTextValue(result);
            listener.calculationFinished(calculation, sValue);
        }
    }

    private void recalculateAdvancedControl(final Calculation calculation, final CalculationListener listener) {
        // The SValue carries only the control id, with no text set.
        SValue sValue = new SValue(calculation.getControlId());
        listener.calculationFinished(calculation, sValue);
    }

    /**
     * Starts from "0" (BigDecimal.ZERO). If fetching payment details throws one of the three
     * exceptions, the error is logged and "0" is returned, so the field shows zero instead of
     * failing.
     */
    private String recalculatePaymentAmount(String formula) {
        String result = BigDecimal.ZERO.toString();
        try {
            PaymentDetails paymentDetails = getPaymentDetails();
            switch (formula) {
                case SHIPPING_AMOUNT:
                    result = paymentDetails.getShippingAmount().toString();
                    break;
                case TAX_AMOUNT:
                    result = paymentDetails.getTaxAmount().toString();
                    break;
                case SUBTOTAL:
                    result = paymentDetails.getSubtotal().toString();
                    break;
                case TOTAL:
                    result = paymentDetails.getTotal().toString();
                    break;
            }
        } catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
            Timber.e(e);
        }
        return result;
    }

    /**
     * The form's own control must be a PaymentControl because of the cast. The shipping address is
     * the first SAddressInputValue with a non-null address, in form order; without one, an empty
     * Address is used. The factory picks the payment source from the settings, the form and the
     * user id.
     */
    private PaymentDetails getPaymentDetails()
            throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        Config config = SnappiiApplication.getConfig();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        PaymentSettings paymentSettings = config.getPaymentSettings();
        PaymentControl paymentForm = (PaymentControl) config.getControlById(getFormValue().getControlId());
        SAddressInputValue.Address shippingAddress = new SAddressInputValue.Address();
        List<SValue> values = formValue.getValues();
        for (SValue value : values) {
            if (!(value instanceof SAddressInputValue)) {
                continue;
            }
            SAddressInputValue address = (SAddressInputValue) value;
            if (address.getAddress() != null) {
                shippingAddress = address.getAddress();
                break;
            }
        }
        PaymentSourceImpl sourceImpl = PaymentSourceFactory.getChoiceSourceImpl(paymentSettings, paymentForm, formValue, userId);
        return sourceImpl.getPaymentDetails(shippingAddress);
    }

    /**
     * Null control or null variable list leaves the filter unchanged. Values are stored under
     * getKey(), and the existing map is reused, so variables that cannot be resolved now keep
     * earlier entries. Resolution order: "current."/"parent." from the data source item, then
     * "parentfield" from the parent form, then a named control's value, which may be null. For
     * example, "current.price" takes price from the form's item.
     */
    public void assignReplaceValuesToFilter(ServerFilteredControl serverFilteredControl) {
        if (serverFilteredControl == null) {
            return;
        }
        List<String> variables = serverFilteredControl.getFilterVariables();
        if (variables == null) {
            return;
        }
        String key = getKey();
        HashMap<String, SValue> valuesMap = serverFilteredControl.getFilterValues(key);
        if (valuesMap == null) {
            valuesMap = new HashMap<>();
        }
        for (String controlName : variables) {
            if (isDsFieldValue(controlName)) {
                DatasourceItem item = getFormValue().getDatasourceItem();
                DSFormulaValue value = getFormulaValueFromItem(controlName, item);
                if (value != null) {
                    valuesMap.put(controlName, value.value);
                }
            } else if (isParentFormValue(controlName)) {
                SValue v = getParentFieldValue(controlName, formValue);
                if (v != null) {
                    valuesMap.put(controlName, v);
                }
            } else if (controlNames.containsKey(controlName)) {
                String controlId = controlNames.get(controlName);
                valuesMap.put(controlName, getFormValue().getValueByControlId(controlId));
            }
        }
        serverFilteredControl.setFilterValues(valuesMap, key);
    }


    /**
     * "parentfield.city" looks for the first value in the parent form whose control is named
     * "city". The first segment is ignored, anything after the second is ignored, and a name
     * without a dot yields null. The parent value is cast to SFormValue.
     */
    private SValue getParentFieldValue(String controlName, SFormValue formValue) {
        SValue v = null;
        String[] parts = controlName.split("\\.");
        if (parts.length > 1) {
            String s = parts[0];
            String fieldName = parts[1];
            Timber.d("Search field <" + fieldName + "> in PARENT");
            Config config = SnappiiApplication.getConfig();
            SValue valueByControlId = formValue.getParentValue();

            if (valueByControlId != null) {
                SFormValue val = (SFormValue) valueByControlId;
                for (SValue sValue : val.getValues()) {
                    Control controlById = config.getControlById(sValue.getControlId());
                    if (controlById != null) {
                        String name = controlById.getName();
                        if (fieldName.equals(name)) {
                            v = sValue;
                            break;
                        }
                    }
                }
            }
            if (v != null) {
                Timber.d("Value for field <" + fieldName + "> =" + v.getTextValue());
            } else {
                Timber.d("Value for field <" + fieldName + "> is undefined");
            }
        }
        return v;
    }

    /**
     * False whenever parent recalculation is disabled, so parentfield names then fall through to
     * other lookups.
     */
    private boolean isParentFormValue(String controlName) {
        return !isNotRecalculateParent() && controlName.startsWith("parentfield");
    }

    /**
     * Matches any name beginning with "current" or "parent.", so not names beginning with
     * "parentfield".
     */
    private boolean isDsFieldValue(String controlName) {
        return controlName.startsWith("current") || controlName.startsWith("parent.");
    }

    /**
     * Replaces each tag with a "current."/"parent." value from the item or, failing that, with the
     * item's value stored under the full tag name; tags with neither stay as they are. The matcher
     * scans the original string, so replacements do not disturb matching, and String.replace swaps
     * every copy of a tag at once.
     */
    public static String replaceDataSourceItemTagsInString(String string, DatasourceItem datasourceItem) {
        String resultValue = string;
        Matcher matcher = FormulasEngine.variablesPattern.matcher(resultValue);
        while (matcher.find()) {
            final String full = matcher.group(0);
            final String name = matcher.group(1);
            DSFormulaValue dsFormulaValue = getFormulaValueFromItem(name, datasourceItem);
            if (dsFormulaValue != null) {
                String replacement = dsFormulaValue.value.toString();
                resultValue = resultValue.replace(full, replacement);
            } else {
                Map<String, SValue> values = datasourceItem.getValues();
                SValue sValue = values.get(name);
                if (sValue != null) {
                    String replacement = sValue.toString();
                    resultValue = resultValue.replace(full, replacement);
                }
            }
        }
        return resultValue;
    }

    /**
     * Starts the refresh from the stored value, or from an empty value for this control. Caching
     * is turned off so a fresh result is fetched, and the refresh is keyed by getKey(). onFinish
     * passes the refreshed value on as this calculation's result.
     */
    protected void calculateInDataSource(final Calculation calculation, final CalculationListener listener) {
        SValue initialDsValue = formValue.getValueByControlId(calculation.getControlId());
        if (initialDsValue == null) {
            initialDsValue = new SValue(calculation.getControlId());
        }
        RefreshListener refreshListener = new RefreshListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(SValue sValue) {
                listener.calculationFinished(calculation, sValue);
            }
        };
        RefreshTask refreshTask = createRefreshTask(initialDsValue, refreshListener);
        refreshTask.setAllowCache(false);
        refreshTask.refresh(getKey());
    }

    private RefreshTask createRefreshTask(SValue sValue, RefreshListener listener) {
        return syncCalculations ? new RefreshTaskSync(sValue, listener) : new RefreshTaskAsync(sValue, listener);
    }

    @Override
    protected void notifyValueRecalculated(Calculation calculation, SValue value) {
        String controlId = calculation.getControlId();
        final Formula formula = calculation.getFormula();
        switch (calculation.getGoal()) {
            case VALUE:
                if (valueRecalculatedListener != null) {
                    valueRecalculatedListener.valueRecalculated(controlId, value);
                }
                break;
            case ITEM_LIST_VALUE:
                if (itemListValueRecalculatedListener != null) {
                    itemListValueRecalculatedListener.itemListValueRecalculated(controlId, formula.getFormula(), value);
                }
                break;
            case DEFAULT_VALUE: {
                if (defaultValueRecalculatedListener != null) {
                    defaultValueRecalculatedListener.defaultValueRecalculated(controlId, value);
                }
            }
            break;
            case ENABLE:
                if (enableRecalculatedListener != null) {
                    final Boolean result = getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        enableRecalculatedListener.enableRecalculated(controlId, result);
                    }
                }
                break;
            case SHOW:
                if (showRecalculatedListener != null) {
                    final Boolean result = getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        showRecalculatedListener.showRecalculated(controlId, result);
                    }
                }
                break;
            case SHOW_LIST:
                if (showListRecalculatedListener != null) {
                    final Boolean result = getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        showListRecalculatedListener.showListRecalculated(controlId, calculation.getChildId(), result);
                    }
                }
                break;
        }
    }

    @Override
    protected CalculationListener getCalculationListener() {
        // A running batch listener takes precedence; otherwise results go straight to
        // notifyValueRecalculated.
        return calculationListener != null ? calculationListener : defaultCalculationListener;
    }

    /**
     * Substitutes values for tags, then evaluates. For example, "<qty> * <price>" with qty 2 and
     * price 3.5 becomes "2 * 3.5" before execution. The matcher scans the original formula;
     * replace swaps every copy of a tag; a tag that resolves to null stays in the text handed to
     * the engine.
     */
    private String recalculate(String formula, DataType type) {
        SFormValue formValue = getFormValue();

        Timber.d("Formula before replace: " + formula);

        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula);
        while (matcher.find()) {
            String full = matcher.group(0);
            String variable = matcher.group(1);
            String varValue = getVariableValue(variable, formValue, type);
            Timber.d("Field: " + variable + " : " + varValue);
            if (varValue != null) {
                formula = formula.replace(full, varValue);
            }
        }

        Timber.d("Formula after replace: " + formula);

        final String result = executeExpression(formula, type);

        Timber.d("Result: " + result);

        return result;
    }

    /**
     * Splits at the first dot, so "orders.amount" gives the name "orders" and the field "amount".
     * Lookup order: a named control, using a sub-field through getFieldFromValue or else the whole
     * value; then a parentfield value; then the data source item, using "current."/"parent."
     * prefixes or else a value stored under the full variable. Anything else is logged and yields
     * null.
     */
    private String getVariableValue(String variable, SFormValue formValue, DataType targetType) {
        DatasourceItem datasourceItem = formValue.getDatasourceItem();
        String varName;
        String varField = null;
        int dotPos = variable.indexOf('.');
        if (dotPos > -1) {
            varName = variable.substring(0, dotPos);
            varField = variable.substring(dotPos + 1);
        } else {
            varName = variable;
        }
        String varValue = null;
        if (controlNames.containsKey(varName)) {
            String dependId = controlNames.get(varName);
            Config config = SnappiiApplication.getConfig();
            Control control = config.getControlById(dependId);
            SValue sValue = formValue.getValueByControlId(dependId);
            if (sValue != null) {
                if (StringUtils.isNotEmpty(varField)) {
                    varValue = getFieldFromValue(sValue, varField, targetType);
                } else {
                    varValue = FormulasEngine.valueToString(control, sValue);
                }
            }
        } else if (isParentFormValue(variable)) {
            SValue parentFieldValue = getParentFieldValue(variable, formValue);
            if (parentFieldValue != null) {
                Timber.w("Parent field value is undefined");
                Config config = SnappiiApplication.getConfig();
                Control parentFieldControl = config.getControlById(parentFieldValue.getControlId());
                if (parentFieldControl != null) {
                    varValue = FormulasEngine.valueToString(parentFieldControl, parentFieldValue);
                } else {
                    Timber.w("Parent form control info is undefined");
                }
            }
        } else if (datasourceItem != null) {
            DSFormulaValue dsFormulaValue = getFormulaValueFromItem(variable, datasourceItem);
            if (dsFormulaValue != null && dsFormulaValue.item.getDataSourceId() != null) {
                Config config = SnappiiApplication.getConfig();
                DataSource formulaDataSource = config.getDataSourceById(dsFormulaValue.item.getDataSourceId());
                DataField dataField = formulaDataSource.getFieldById(dsFormulaValue.fieldName);
                if (dataField != null) {
                    varValue = FormulasEngine.valueToString(dataField, dsFormulaValue.value);
                }
            } else {
                Map<String, SValue> values = datasourceItem.getValues();
                SValue sValue = values.get(variable);
                if (sValue != null && datasourceItem.getDataSourceId() != null) {
                    Config config = SnappiiApplication.getConfig();
                    DataSource dataSource = config.getDataSourceById(datasourceItem.getDataSourceId());
                    DataField dataField = dataSource.getFieldById(variable);
                    varValue = FormulasEngine.valueToString(dataField, sValue);
                }
            }
        } else {
            Timber.e("Invalid field:" + variable);
        }

        return varValue;
    }

    /**
     * For a calculated field value, reads the field from its data source item. For a list value,
     * the data source of the first item defines the field, and several items are joined by
     * valuesArrayToString in the target type. Either case returns "" when nothing resolves. Other
     * value types return null.
     */
    private String getFieldFromValue(SValue sValue, final String varField, DataType targetType) {
        DataField dataField = null;
        String varValue = null;

        if (sValue instanceof SCalculatedFieldValue) {
            DatasourceItem datasourceItem = ((SCalculatedFieldValue) sValue).getDatasourceItem();
            if (datasourceItem != null) {
                Config config = SnappiiApplication.getConfig();
                DataSource dataSource = config.getDataSourceById(datasourceItem.getDataSourceId());
                if (dataSource != null) {
                    dataField = dataSource.getFieldById(varField);
                }
                if (dataField != null) {
                    varValue = FormulasEngine.valueToString(dataField, datasourceItem.getValues().get(varField));
                }
            }
            if (varValue == null) {
                varValue = "";
            }
        } else if (sValue instanceof SListValue && ((SListValue) sValue).getDataSourceItems() != null) {
            Set<DatasourceItem> dataSourceItems = ((SListValue) sValue).getDataSourceItems();
            if (!dataSourceItems.isEmpty()) {
                Integer dataSourceId = dataSourceItems.iterator().next().getDataSourceId();
                Config config = SnappiiApplication.getConfig();
                DataSource dataSource = config.getDataSourceById(dataSourceId);
                if (dataSource != null) {
                    dataField = dataSource.getFieldById(varField);
                }
                if (dataField != null) {
                    FluentIterable<SValue> varFieldValues = FluentIterable.from(dataSourceItems).transform(new Function<DatasourceItem, SValue>() {
                        @Override
                        public SValue apply(DatasourceItem input) {
                            return input != null ? input.getValues().get(varField) : null;
                        }
                    });
                    if (dataSourceItems.size() > 1) {
                        varValue = FormulasEngine.valuesArrayToString(dataField, varFieldValues, targetType);
                    } else {
                        varValue = FormulasEngine.valueToString(dataField, varFieldValues.get(0));
                    }
                }
            }
            if (varValue == null) {
                varValue = "";
            }
        }

        return varValue;
    }

    /**
     * Preprocesses three constructs before the engine runs. SUM(<table.column>) becomes the
     * table's column sum, and a sum that cannot be computed makes the whole result "". For
     * example, "SUM(<items.price>) * 2" with rows 1.5 and 2 becomes "3.5 * 2". The text TOTAL
     * becomes the data source total count, and PRIMARYKEY becomes the item's key.
     */
    private String executeExpression(String expression, DataType dataType) {
        DatasourceItem datasourceItem = getFormValue().getDatasourceItem();
        ArrayList<String> sums = new ArrayList<>();
        // Each part after a "SUM(" split is cut at its first ")", which rebuilds the literal
        // exactly as written.
        String[] parts = expression.split("SUM\\(");
        if (parts.length > 1) {
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].contains(")")) {
                    String[] vars = parts[i].split("\\)");
                    sums.add("SUM(" + vars[0] + ")");
                }
            }
        }
        for (String sumLiteral : sums) {
            // Strips the wrapper, e.g. "SUM(<items.price>)" becomes "items.price".
            String fieldName = sumLiteral.replace("SUM(<", "").replace(">)", "");
            Double sum = getTableSum(fieldName);
            if (sum == null) {
                return "";
            }
            // Shows at most five decimals and drops trailing zeros, e.g. 3.50 is written as "3.5".
            DecimalFormat format = com.solrafen.snappii.utils.StringUtils.createFormatWithDecimalSeparator("#.#####");
            expression = expression.replace(sumLiteral, format.format(sum));
        }
        // Every occurrence of TOTAL is replaced, with 0 when the form has no data source item;
        // e.g. "TOTAL / 2" with 10 items becomes "10 / 2".
        if (expression.contains("TOTAL")) {
            int total = 0;
            if (datasourceItem != null) {
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                total = dataSourceManager.getDatasourceTotalCount(datasourceItem.getDataSourceId());
            }
            expression = expression.replaceAll("TOTAL", Integer.toString(total));
        }
        if (expression.contains("PRIMARYKEY")) {
            if (datasourceItem != null) {
                expression = expression.replaceAll("PRIMARYKEY", datasourceItem.getPrimaryKey());
            } else {
                // With no data source item, PRIMARYKEY becomes -1.
                expression = expression.replaceAll("PRIMARYKEY", "-1");
            }
        }
        return FormulasEngine.executeExpression(expression, dataType);
    }

    /**
     * Needs "table.column"; the table name is resolved through controlNames, and the value must be
     * an STableValueBase. The result is null for a malformed name, an unknown table, a wrong value
     * type or a table with no rows. Rows without a matching column sum to 0. A cell that fails to
     * parse sets null, and the result stays null.
     */
    private Double getTableSum(String fieldName) {
        Config config = SnappiiApplication.getConfig();
        String tableName;
        String childControlName;
        Double sum = null;
        String[] name = fieldName.split("\\.");
        if (name.length < 2) {
            Timber.e("Invalid formula for sum by table: " + fieldName);
        } else {
            tableName = name[0];
            childControlName = name[1];
            String tableControlId = controlNames.get(tableName);
            if (StringUtils.isEmpty(tableControlId)) {
                Timber.e("getTableSum error: can't find table control id with name " + tableName);
            } else {
                SValue valueForTableId = getFormValue().getValueByControlId(tableControlId);
                if (!(valueForTableId instanceof STableValueBase)) {
                    Timber.e("getTableSum error: value for control is not STableInputValue");
                } else {
                    STableValueBase tableValue = (STableValueBase) valueForTableId;
                    Control tableControl = config.getControlById(tableControlId);
                    List<SFormValue> values = tableValue.getRows();
                    if (!values.isEmpty()) {
                        sum = 0D;
                        for (SFormValue tableRowValue : values) {
                            List<SValue> controlsValue = tableRowValue.getValues();
                            for (SValue val : controlsValue) {
                                try {
                                    String key = val.getControlId();
                                    String controlName = getTableControlName(tableControl, key);
                                    if (childControlName.equals(controlName)) {
                                        String string = val.toString();
                                        sum += Double.parseDouble(string);
                                    }
                                } catch (Exception ex) {
                                    Timber.e(ex);
                                    sum = null;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return sum;
    }

    /**
     * TableSelectionControl cells are keyed by the mapping's input field id and named by its field
     * id, or "" when no mapping matches; other tables use the child control's own name from the
     * config.
     */
    private String getTableControlName(Control tableControl, String key) {
        Config config = SnappiiApplication.getConfig();
        String controlName = "";
        if (tableControl instanceof TableSelectionControl) {
            List<TableSelectionDataMapping> mappings = ((TableSelectionControl) tableControl).getFields();
            for (TableSelectionDataMapping mapping : mappings) {
                if (mapping.getInputFieldId().equals(key)) {
                    controlName = mapping.getFieldId();
                    break;
                }
            }
        } else {
            Control controlById = config.getControlById(key);
            controlName = controlById.getName();
        }
        return controlName;
    }

    /**
     * "parent.x" reads field x of the item's parent, and "current.x" reads it from the item
     * itself. Other prefixes, names without a dot, a null item or a missing parent all give null.
     * A missing field gives SValue.createEmpty() rather than null, so callers can tell "no such
     * item" apart from "empty field".
     */
    public static DSFormulaValue getFormulaValueFromItem(String controlName, DatasourceItem item) {
        DSFormulaValue result = null;
        if (item != null) {
            String[] parts = controlName.split("\\.");
            if (parts.length > 1) {
                String preffix = parts[0];
                String part = parts[1];
                DatasourceItem itemToReplace = null;
                int i = -1;
                // The prefix is first mapped to an index, and the index then picks the item; -1
                // leaves itemToReplace null.
                switch (preffix) {
                    case "parent":
                        i = 0;
                        break;
                    case "current":
                        i = 1;
                        break;
                }
                switch (i) {
                    case 0:
                        itemToReplace = item.getParentItem();
                        break;
                    case 1:
                        itemToReplace = item;
                        break;
                }
                if (itemToReplace != null) {
                    result = new DSFormulaValue();
                    result.fieldName = part;
                    Map<String, SValue> itemValues = itemToReplace.getValues();
                    result.value = itemValues.containsKey(part) ? itemValues.get(part) : SValue.createEmpty();
                    result.item = itemToReplace;
                }
            }
        }
        return result;
    }

    public void setValueRecalculatedListener(OnValueRecalculatedListener valueRecalculatedListener) {
        this.valueRecalculatedListener = valueRecalculatedListener;
    }

    public void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener defaultValueRecalculatedListener) {
        this.defaultValueRecalculatedListener = defaultValueRecalculatedListener;
    }

    public void setItemListValueRecalculatedListener(OnItemListValueRecalculatedListener itemListValueRecalculatedListener) {
        this.itemListValueRecalculatedListener = itemListValueRecalculatedListener;
    }

    public void setEnableRecalculatedListener(OnEnableRecalculatedListener enableRecalculatedListener) {
        this.enableRecalculatedListener = enableRecalculatedListener;
    }

    public void setShowRecalculatedListener(OnShowRecalculatedListener showRecalculatedListener) {
        this.showRecalculatedListener = showRecalculatedListener;
    }

    public void setShowListRecalculatedListener(OnShowListRecalculatedListener listener) {
        this.showListRecalculatedListener = listener;
    }

    /**
     * Any argument may be null to silence notifications for that goal.
     */
    public void setListeners(final OnValueRecalculatedListener valueRecalculatedListener,
                             final OnDefaultValueRecalculatedListener defaultValueRecalculatedListener,
                             final OnItemListValueRecalculatedListener itemListValueRecalculatedListener,
                             final OnEnableRecalculatedListener enableRecalculatedListener,
                             final OnShowRecalculatedListener showRecalculatedListener,
                             final OnShowListRecalculatedListener showListRecalculatedListener) {
        setValueRecalculatedListener(valueRecalculatedListener);
        setDefaultValueRecalculatedListener(defaultValueRecalculatedListener);
        setItemListValueRecalculatedListener(itemListValueRecalculatedListener);
        setEnableRecalculatedListener(enableRecalculatedListener);
        setShowRecalculatedListener(showRecalculatedListener);
        setShowListRecalculatedListener(showListRecalculatedListener);
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * A filtered view over the automatic list, not a copy.
     */
    private Collection<Calculation> getIndependentCalculations() {
        return Collections2.filter(getCalculations(), new IndependentCalculationsPredicate());
    }

    public void setExcludedFromCalculationsAfterValueUpdated(List<String> ids) {
        // Assigns the base class field directly.
        excludedFromCalculationsAfterValueUpdated = ids;
    }

    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, SValue value);
    }

    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, SValue value);
    }

    /**
     * The formula is the mapping's input field id, which tells the receiver which mapping the
     * value belongs to.
     */
    public interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String formula, SValue value);
    }

    /**
     * enabled is the boolean that getBooleanFormulaResult parsed from the formula's text result.
     */
    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean enabled);
    }

    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean visible);
    }

    public interface OnShowListRecalculatedListener {
        void showListRecalculated(String controlId, String childId, boolean visible);
    }

    /**
     * Forwards each result to the goal-specific listeners. Batch listeners extend this class and
     * call super, so notifications continue during tracking.
     */
    private class DefaultCalculationListener implements CalculationListener {
        @Override
        public void calculationFinished(Calculation calculation, SValue value) {
            notifyValueRecalculated(calculation, value);
        }
    }

    private class IndependentCalculationsPredicate implements Predicate<Calculation> {
        @Override
        public boolean apply(Calculation input) {
            // Null input counts as not independent.
            return input != null && input.getDependsOn().isEmpty();
        }
    }

    /**
     * Result of a "current."/"parent." lookup: the item that was read, the field name after the
     * prefix, and its value or an empty value.
     */
    public static class DSFormulaValue {
        public DatasourceItem item;
        public String fieldName;
        public SValue value;
    }

    private static class CalculationGoalPredicate<T extends Calculation> implements Predicate<T> {
        private final CalculationGoal[] goals;

        CalculationGoalPredicate(CalculationGoal... goals) {
            this.goals = goals;
        }

        public boolean apply(T input) {
            // Null input or a null goal never matches, and with an empty goals array nothing
            // matches.
            return input != null && input.getGoal() != null && ArrayUtils.contains(goals, input.getGoal());
        }
    }
}
