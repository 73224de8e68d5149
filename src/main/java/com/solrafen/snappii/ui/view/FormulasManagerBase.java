package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * The calculations of a set of controls: each control's formulas (what subclasses find in its
 * config), the controls each calculation depends on, and the order that lets a calculation run
 * after those it depends on. Results are reported through a listener, one call per calculation.
 */
public abstract class FormulasManagerBase {

    /**
     * What a calculation's result is for.
     */
    public enum CalculationGoal {
        /** The control's value. */
        VALUE,
        /** The control's value before the user gives one. */
        DEFAULT_VALUE,
        /** One column of the rows that a control holds, the formula naming the column. */
        ITEM_LIST_VALUE,
        /** Whether the control is enabled. */
        ENABLE,
        /** Whether the control is shown. */
        SHOW,
        /** Whether one page (the child id) of a container is shown. */
        SHOW_LIST
    }

    /**
     * Is told each calculation's result; a null calculation says that a batch has finished.
     */
    public interface CalculationListener {
        void calculationFinished(Calculation calculation, SValue value);
    }

    /**
     * One formula of one control, for one goal, and the ids of the controls whose values it reads.
     */
    public static class Calculation {
        private String controlId;
        private String childId;
        private Formula formula;
        private CalculationGoal goal;
        private final Set<String> dependsOn = new HashSet<>();

        public String getControlId() {
            return controlId;
        }

        public void setControlId(String controlId) {
            this.controlId = controlId;
        }

        public String getChildId() {
            return childId;
        }

        public void setChildId(String childId) {
            this.childId = childId;
        }

        public Formula getFormula() {
            return formula;
        }

        public void setFormula(Formula formula) {
            this.formula = formula;
        }

        public CalculationGoal getGoal() {
            return goal;
        }

        public void setGoal(CalculationGoal goal) {
            this.goal = goal;
        }

        public Set<String> getDependsOn() {
            return dependsOn;
        }

        @Override
        public String toString() {
            return controlId + (childId != null ? "/" + childId : "") + " " + goal + ": "
                    + (formula != null ? formula.getFormula() : null);
        }
    }

    /**
     * Ids of the controls that are not recalculated when a value that they depend on is updated.
     */
    protected List<String> excludedFromCalculationsAfterValueUpdated = new ArrayList<>();

    private final Collection<Control> buttons;
    private List<Calculation> calculations = new ArrayList<>();
    private String key;

    protected FormulasManagerBase(Collection<Control> buttons) {
        this.buttons = buttons != null ? buttons : new ArrayList<Control>();
    }

    /**
     * Shares the controls, copies the calculation list and the key.
     */
    protected FormulasManagerBase(FormulasManagerBase copyFrom) {
        this.buttons = copyFrom.buttons;
        this.calculations = new ArrayList<>(copyFrom.calculations);
        this.key = copyFrom.key;
        this.excludedFromCalculationsAfterValueUpdated = new ArrayList<>(copyFrom.excludedFromCalculationsAfterValueUpdated);
    }

    /**
     * Collects every control's calculations, fills their dependencies, then lets subclasses adjust
     * the list.
     */
    protected void init() {
        List<Calculation> found = new ArrayList<>();
        for (Control button : buttons) {
            found.addAll(getCalculationsFor(button));
        }
        for (Calculation calculation : found) {
            fillDependencies(calculation);
        }
        calculations = found;
        postprocessCalculations();
    }

    protected abstract List<? extends Calculation> getCalculationsFor(Control button);

    protected abstract void fillDependencies(Calculation calculation);

    protected abstract void recalculate(Calculation calculation, CalculationListener listener);

    protected abstract void notifyValueRecalculated(Calculation calculation, SValue value);

    protected abstract CalculationListener getCalculationListener();

    /**
     * Orders the calculations so that each comes after the calculations of the controls it
     * depends on; calculations in a cycle keep their order, after the others.
     */
    protected void postprocessCalculations() {
        Map<String, List<Calculation>> byControl = new LinkedHashMap<>();
        for (Calculation calculation : calculations) {
            List<Calculation> ofControl = byControl.get(calculation.getControlId());
            if (ofControl == null) {
                ofControl = new ArrayList<>();
                byControl.put(calculation.getControlId(), ofControl);
            }
            ofControl.add(calculation);
        }
        List<Calculation> ordered = new ArrayList<>();
        Set<Calculation> placed = new HashSet<>();
        boolean progress = true;
        while (ordered.size() < calculations.size() && progress) {
            progress = false;
            for (Calculation calculation : calculations) {
                if (!placed.contains(calculation) && dependenciesPlaced(calculation, byControl, placed)) {
                    ordered.add(calculation);
                    placed.add(calculation);
                    progress = true;
                }
            }
        }
        for (Calculation calculation : calculations) {
            if (!placed.contains(calculation)) {
                Timber.w("Formulas depend on each other: " + calculation);
                ordered.add(calculation);
            }
        }
        calculations = ordered;
    }

    private static boolean dependenciesPlaced(Calculation calculation, Map<String, List<Calculation>> byControl, Set<Calculation> placed) {
        for (String dependency : calculation.getDependsOn()) {
            if (dependency.equals(calculation.getControlId())) {
                continue;
            }
            List<Calculation> ofDependency = byControl.get(dependency);
            if (ofDependency != null && !placed.containsAll(ofDependency)) {
                return false;
            }
        }
        return true;
    }

    protected Collection<Control> getButtons() {
        return buttons;
    }

    /**
     * The calculations that run by themselves, in dependency order.
     */
    protected List<Calculation> getCalculations() {
        return calculations;
    }

    /**
     * The calculations that read the value of the control.
     */
    protected List<Calculation> getDependedCalculations(String controlId) {
        List<Calculation> depended = new ArrayList<>();
        for (Calculation calculation : calculations) {
            if (calculation.getDependsOn().contains(controlId) && !StringUtils.equals(calculation.getControlId(), controlId)) {
                depended.add(calculation);
            }
        }
        return depended;
    }

    /**
     * The control of these controls that has the id, else the app's (a control that one of these
     * wraps); null when none has.
     */
    protected Control getControl(String controlId) {
        for (Control button : buttons) {
            if (StringUtils.equals(button.getControlId(), controlId)) {
                return button;
            }
        }
        return SnappiiApplication.getConfig().getControlById(controlId);
    }

    public void recalculateAll() {
        recalculate(calculations);
    }

    protected void recalculate(Collection<Calculation> calculations) {
        for (Calculation calculation : new ArrayList<>(calculations)) {
            recalculate(calculation, getCalculationListener());
        }
    }

    /**
     * To be called when the value of a control changed: recalculates what reads it, but not the
     * controls excluded from calculations after a value update.
     */
    public void valueUpdated(String controlId) {
        for (Calculation calculation : getDependedCalculations(controlId)) {
            if (excludedFromCalculationsAfterValueUpdated == null
                    || !excludedFromCalculationsAfterValueUpdated.contains(calculation.getControlId())) {
                recalculate(calculation, getCalculationListener());
            }
        }
    }

    /**
     * The key of the form instance whose filter values these calculations set.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Reads a boolean formula's result: "true" or "false" in any case, or a number (not zero is
     * true); null for an empty or other result, which leaves the state as it was.
     */
    protected Boolean getBooleanFormulaResult(String result, Formula formula) {
        if (StringUtils.isBlank(result)) {
            Timber.w("No result of formula " + (formula != null ? formula.getFormula() : null));
            return null;
        }
        String text = result.trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        try {
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            Timber.w("Not a boolean result of formula " + (formula != null ? formula.getFormula() : null) + ": " + text);
            return null;
        }
    }
}
