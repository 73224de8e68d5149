package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.formulas.FormulasEngine;

/**
 * A formula of the config: what a control's value, enabling or showing is computed from. Its text
 * is an expression of FormulasEngine that names values of the form by tags.
 */
public class Formula {
    @SerializedName("formula")
    private String formula;

    public Formula(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    /**
     * Whether the formula asks what the user bought: it names a tag {@code <purchased.ITEM_ID>}.
     */
    public boolean usesPurchases() {
        return formula != null && formula.contains(FormulasEngine.PURCHASED_TAG);
    }
}
