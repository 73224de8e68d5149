package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * Computes the calculated fields that the button names, which are computed only then, into the
 * form's values; once all are computed, the form on screen shows them.
 */
public class CalculateButtonListener implements Executor {
    private final List<String> controlIds;
    private final List<Control> buttons;
    private final SFormValue formValue;

    /**
     * @param buttons the form's controls
     */
    public CalculateButtonListener(CalculateButton button, View parentView, List<Control> buttons, SFormValue formValue) {
        this(button.getCalculatedFieldsId(), buttons, formValue);
    }

    protected CalculateButtonListener(List<String> controlIds, List<Control> buttons, SFormValue formValue) {
        this.controlIds = controlIds;
        this.buttons = buttons;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        ControlValueFormulasManager formulas = new ControlValueFormulasManager(buttons, formValue, true, false);
        // the filters' values are kept under the key of the form's window, as its views read them
        formulas.setKey(formValue.getKey());
        formulas.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
            @Override
            public void valueRecalculated(String controlId, SValue value) {
                value.setEmpty(value.getTextValue() == null || value.getTextValue().isEmpty());
                formValue.addControlValue(value);
            }
        });
        formulas.recalculateControls(controlIds, new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue value) {
                FormManager formManager = SnappiiApplication.getFormManager();
                if (formManager.getCurrentValue() == formValue) {
                    formManager.changeTab(formManager.getCurrentTab());
                }
            }
        });
    }
}
