package com.solrafen.snappii.config.controls.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SLabelView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.values.SFormValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeneratedFormsTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static FormView show(Activity window, Control form, SFormValue value) {
        SnappiiApplication.getConfig().addControlToControlMap(form);
        SnappiiApplication.getFormManager().pushForm(value);
        ShadowLooper.idleMainLooper();
        return ((FormFragment) window.getFragmentManager().findFragmentByTag("mainFragment")).getFormView();
    }

    private static View input(FormView form, String controlId) {
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof SEditTextView && controlId.equals(((SEditTextView) form.getChildAt(i)).getControlId())) {
                return form.getChildAt(i);
            }
        }
        throw new AssertionError("no input " + controlId);
    }

    @Test
    public void theGeneratedFormsHoldTheFieldsOrTheListInputsControls_anUpdateFormOpensWithTheRow() throws Exception {
        // the products get a named field, a hidden one and one that holds a note's key
        JsonObject app = ServerRule.exampleApp();
        JsonObject products = app.getAsJsonObject("config").getAsJsonArray("dataSources").get(0).getAsJsonObject();
        products.getAsJsonArray("fields").get(0).getAsJsonObject().addProperty("name", "Product name");
        products.getAsJsonArray("fields").add(JsonParser.parseString("{id: 'secret', hidden: true}"));
        products.getAsJsonArray("fields").add(JsonParser.parseString("{id: 'noteKey'}"));
        products.add("relationships", JsonParser.parseString("[{type: 'ONE_TO_MANY', parentDataSourceId: 2, childDataSourceId: 1,"
                + " parentIdField: 'note', childIdField: 'noteKey'}]"));
        app.getAsJsonObject("config").getAsJsonArray("tabs").add(JsonParser.parseString("{id: 'tab_account', type: 'UniversalForm',"
                + " controls: [{id: 'in_cards', type: 'CardInput', title: 'Cards', controls: [{id: 'in_card_number', type: 'TextInput',"
                + " fieldId: {id: 'number'}, frame: {x: 10, y: 10, width: 300, height: 40}}]}]}"));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        AppLoadTest.launch();
        Activity window = StartApp.startNextActivity().get();
        Config config = SnappiiApplication.getConfig();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        DatasourceItem tea = DataSourceManager.getInstance().selectSync(query).getItems().get(0);

        // the list's update form for the tea: a label and an input for each field shown
        AdvancedControl list = (AdvancedControl) config.getControlById("list_products");
        AdvancedControlDefaultForm update = new AdvancedControlDefaultForm(list, DataSourceEnums.SubmissionType.UPDATE, "upd");
        update.getControl(config);
        SFormValue row = new SFormValue("upd");
        row.setDatasourceItem(tea);
        row.setMode(2);
        FormView form = show(window, update, row);

        List<String> kinds = new ArrayList<>();
        for (Control control : update.getPages().get(0).getControls()) {
            kinds.add(control.getClass().getSimpleName());
        }
        assertEquals("[Label, TextInput, Label, TextInput, Label, DatetimeInput, Label, BooleanInput, Label, LocationInput,"
                + " Label, PhotoInput, Label, TextInput]", kinds.toString());
        assertEquals(DataType.NUMBER, ((TextInput) config.getControlById("upd-price-input")).getDataType());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof SLabelView) {
                labels.add(((SLabelView) form.getChildAt(i)).getText().toString());
            }
        }
        assertEquals("[Product name, price, added, inStock, store, photo, colors]", labels.toString());
        assertEquals("Green tea", ((SEditTextView) input(form, "upd-name-input")).getText());
        assertEquals("4.5", ((SEditTextView) input(form, "upd-price-input")).getText());
        assertEquals("true", row.getValueByControlId("upd-inStock-input").getTextValue());
        assertEquals(DataSourceEnums.SubmissionType.UPDATE, update.getDataSourceAction().getSubmissionType());

        // 50 points in from the sides, one under the other: a label takes 23, an input 35, a
        // location or photo 315
        float scale = form.getWidth() / 320f;
        View colors = input(form, "upd-colors-input");
        assertEquals(Math.round(50 * scale), colors.getLeft());
        assertEquals(Math.round(220 * scale), colors.getWidth());
        assertEquals(Math.round(981 * scale), colors.getTop());

        // the list opening the form again gets the same controls
        AdvancedControlDefaultForm again = new AdvancedControlDefaultForm(list, DataSourceEnums.SubmissionType.UPDATE, "upd");
        again.getControl(config);
        assertSame(update.getPages().get(0).getControls().get(1), again.getPages().get(0).getControls().get(1));

        // a card input's add form: the input's own controls, saved by the add-card operation
        AbstractListInput cards = (AbstractListInput) config.getControlById("in_cards");
        ListInputAddEditForm addCard = new ListInputAddEditForm(null, cards, DataSourceEnums.SubmissionType.ADD, "card_add");
        form = show(window, addCard, new SFormValue("card_add"));
        assertEquals("Cards", addCard.getTitle());
        assertEquals("", ((SEditTextView) input(form, "in_card_number")).getText());
        assertEquals("Save", addCard.getSubmitButtonLabel());
        assertEquals("submitAddCard", addCard.getDataSourceAction().getCommand());
    }
}
