/*
 * Prepares and submits a form without showing it. It gathers the form's controls by id and builds
 * a form value whose mode depends on the datasource action type. It fills values from form-level
 * auto-fill first, then per control from an auto-fill item or from defaults. It runs the
 * default-value and value formulas, whose listener callbacks write recalculated values back into
 * the form value. The completion callback of the value formulas calls execute, which compiles a
 * submit record and passes it to ShadowFormSubmit.
 */
package com.solrafen.snappii.submit;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.form.AutoFiller;
import com.solrafen.snappii.ui.view.form.FormLevelAutoFiller;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import timber.log.Timber;

public class ShadowSubmitter implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
    ControlValueFormulasManager.OnValueRecalculatedListener {

    private final UniversalForm control;
    private ControlValueFormulasManager formulasManager;
    private SFormValue formValue;
    private Map<String, Control> controls;

    public ShadowSubmitter(UniversalForm control) {
        this.control = control;
    }

    public void submit() {
        // The controls map must be filled before the formula managers start, because the
        // recalculation callbacks look controls up in it by id.
        controls = getAllControls(control);
        formValue = getFormValue(control);
        List<SValue> formLevelAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);

        formValue.addControlValues(formLevelAutoFill);

        AutoFiller autoFiller = new AutoFiller(0);
        autoFiller.setKey(formValue.getKey());
        DatasourceItem autoFillItem = autoFiller.getAutoFillItem(control, formValue);
        // Inside this loop, control is the page control, which hides the form field of the same
        // name.
        for (Control control : controls.values()) {
            // Only controls that still lack a value get one. When an auto-fill item exists, a
            // control for which it yields null stays without a value. Otherwise the factory builds
            // the value from the form value's datasource item.
            if (formValue.getValueByControlId(control.getControlId()) == null) {
                if (autoFillItem != null) {
                    SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
                    if (valueFromDatasourceItem != null) {
                        valueFromDatasourceItem.setControlId(control.getControlId());
                        formValue.addControlValue(valueFromDatasourceItem);
                    }
                } else {
                    SValue controlValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                    formValue.addControlValue(controlValue);
                }
            }
        }

        // Only controls that have no value after form-level auto-fill are given to the
        // default-value formulas.
        List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), formLevelAutoFill);
        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);

        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
        formulasManager.setValueRecalculatedListener(this);
        formulasManager.setDefaultValueRecalculatedListener(this);

        // Default-value formulas run before the value formulas. Submission starts from the
        // completion callback of the value formulas.
        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue value) {
                execute();
            }
        });
    }

    /**
     * Controls from all pages go into one map keyed by control id, so a later page overwrites an
     * earlier control with the same id. Null or empty pages give an empty map.
     */
    private Map<String, Control> getAllControls(UniversalForm control) {
        Map<String, Control> controlMap = new HashMap<>();
        List<SnappiiPage> controlPages = control.getPages();
        if (controlPages != null && !controlPages.isEmpty()) {
            for (SnappiiPage page : controlPages) {
                for (Control pageControl : page.getControls()) {
                    controlMap.put(pageControl.getControlId(), pageControl);
                }
            }
        }

        return controlMap;
    }

    private SFormValue getFormValue(UniversalForm control) {
        DatasourceItem item = makeDatasourceItem();

        // The form value is keyed by the form's control id and starts with an empty datasource
        // item.
        SFormValue sFormValue = new SFormValue(control.getControlId());
        sFormValue.setDatasourceItem(item);

        FormAction dsAction = control.getDataSourceAction();
        if (dsAction != null) {
            switch (dsAction.getSubmissionType()) {
                case UPDATE:
                    // UPDATE sets mode 2 (edit) and ADD mode 1 (new). Any other submission type
                    // keeps the default mode.
                    sFormValue.setMode(2);
                    break;

                case ADD:
                    sFormValue.setMode(1);
                    break;

                default:
            }
        }

        return sFormValue;
    }

    private DatasourceItem makeDatasourceItem() {
        return DatasourceItem.createEmpty();
    }

    @Override
    public void valueRecalculated(String controlId, SValue value) {
        Control control = controls.get(controlId);
        if (formValue != null) {
            // The new value is built against the parent of the datasource item. The recalculated
            // text is copied in and the value is marked non-empty. It is then added to this form
            // value and to the formula manager's form value.
            SValue sValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
            sValue.setTextValue(value.getTextValue());
            sValue.setEmpty(false);

            formValue.addControlValue(sValue);
            formulasManager.getFormValue().addControlValue(sValue);
        }
    }

    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        // Default-value results go through the same path as value results.
        valueRecalculated(controlId, value);
    }

    public void execute() {
        List<FormAction> formAction = SubmitUtils.getFormAction(control);
        FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(control, formValue, formAction);
        // In edit mode with no datasource item, datasource actions are removed from the compiled
        // record and the other actions are still submitted.
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            ListIterator<FormAction> it = formSubmitTaskRecord.getActions().getList().listIterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if (action.isDataSourceAction()) {
                    it.remove();
                    Timber.i("Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }

        ShadowFormSubmit shadowFormSubmit = new ShadowFormSubmit(control);
        shadowFormSubmit.submit(formSubmitTaskRecord);
    }

}
