package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.formulas.FormulasEngine;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Which of the app's tabs the window shows: those that the user's type may see and whose showing
 * formula holds. A tab whose showing formula asks what the user bought makes the window wait for
 * the purchases before it shows the tabs.
 */
public class TabsVisibilityManager {
    private final List<Control> tabs;

    public TabsVisibilityManager(List<Control> tabs) {
        this.tabs = tabs;
    }

    /**
     * The tabs that a user of this type sees, in the config's order.
     */
    public List<Control> getVisibleTabs(String userType) {
        List<Control> visible = new ArrayList<>();
        for (Control tab : tabs) {
            if (tab.getAllowedUserTypes().isAllowed(userType) && isShown(tab.getViewingFormula())) {
                visible.add(tab);
            }
        }
        return visible;
    }

    /**
     * Whether a tab with this showing formula shows: a formula that can't be computed leaves it
     * shown, as a form's controls keep their state then.
     */
    private static boolean isShown(Formula formula) {
        return formula == null || StringUtils.isBlank(formula.getFormula())
                || !"false".equals(FormulasEngine.executeExpression(formula.getFormula(), DataType.BOOLEAN));
    }

    /**
     * Whether a tab's showing depends on the user's in-app purchases.
     */
    public boolean hasFormulaWithIap() {
        for (Control tab : tabs) {
            Formula formula = tab.getViewingFormula();
            if (formula != null && formula.usesPurchases()) {
                return true;
            }
        }
        return false;
    }
}
