/*
 * Turns each text input whose default text holds a variable into a DEFAULT_VALUE calculation, and
 * uses the controls and form values for the base manager. putDefaultValues sets a listener that
 * stores every result in the form's values, then runs all the calculations.
 * getControlsWithoutValues is a helper that picks out the controls still lacking a value.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Computes the default values of inputs whose default is a formula (it names values by tags); the
 * results go to the default value listener.
 */
public class DefaultValueFormulasManager extends ControlValueFormulasManager {

    public DefaultValueFormulasManager(List<Control> controls, SFormValue formValue) {
        super(controls, formValue);
    }

    /**
     * The controls that none of the values is for.
     */
    public static List<Control> getControlsWithoutValues(Collection<Control> controls, List<SValue> values) {
        // Ids of the controls that have a value; a null list and null entries add nothing, so a
        // null list leaves every control in the result.
        Set<String> withValues = new HashSet<>();
        if (values != null) {
            for (SValue value : values) {
                if (value != null) {
                    withValues.add(value.getControlId());
                }
            }
        }
        // The controls' order is kept: for controls A, B and C and a value only for B, the result
        // is A then C.
        List<Control> without = new ArrayList<>();
        for (Control control : controls) {
            if (!withValues.contains(control.getControlId())) {
                without.add(control);
            }
        }
        return without;
    }

    /**
     * Puts the results of the controls' default formulas in the form's values.
     */
    public static void putDefaultValues(List<Control> controls, final SFormValue formValue) {
        DefaultValueFormulasManager defaults = new DefaultValueFormulasManager(controls, formValue);
        // The listener is set before recalculateAll, so every result that is reported reaches the
        // form.
        defaults.setDefaultValueRecalculatedListener(new OnDefaultValueRecalculatedListener() {
            @Override
            public void defaultValueRecalculated(String controlId, SValue value) {
                // A result whose text is null or empty is marked as an empty value before it is
                // stored.
                value.setEmpty(StringUtils.isEmpty(value.getTextValue()));
                formValue.addControlValue(value);
            }
        });
        defaults.recalculateAll();
    }

    @Override
    protected List<? extends Calculation> getCalculationsFor(Control button) {
        List<Calculation> calculations = new ArrayList<>();
        // Only text inputs have formula defaults here; any other control gives an empty list.
        if (button instanceof TextInput) {
            String defaultValue = ((TextInput) button).getDefaultValue();
            // A default with no variable is plain text and gives no calculation: "Hello" gives
            // none, while a default naming another value by its tag gives one.
            if (StringUtils.isNotBlank(defaultValue) && FormulasEngine.variablesPattern.matcher(defaultValue).find()) {
                Calculation calculation = new Calculation();
                calculation.setControlId(button.getControlId());
                calculation.setFormula(new Formula(defaultValue));
                calculation.setGoal(CalculationGoal.DEFAULT_VALUE);
                calculations.add(calculation);
            }
        }
        return calculations;
    }
}
