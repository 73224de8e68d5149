/*
 * Robolectric tests that drive a form of multiple-choice list controls through their list dialogs
 * and check what the form shows and holds. openForm puts the CONTROLS array into the example app's
 * first tab, hands the app to the rule's server and starts it. tap runs the list's click listener
 * and waits for its dialog; rows, check, ok and addOption then act on that dialog as a user would.
 * text and value read back the field and the form's value. tap, ok and addOption idle the main
 * looper after acting, so posted UI work has run before the next assertion.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.StartApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.MultichoiceClickListener;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SListValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiChoiceTest {
    /**
     * A JUnit rule field is created anew for each test method, so each test gets its own server;
     * the tests read its received requests to see what the app asked for.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Ends each control's JSON object: it adds the frame and the closing brace, so the next
     * control in CONTROLS starts with a comma.
     */
    private static final String FRAME = ", frame: {x: 10, y: 10, width: 300, height: 40}}";
    /**
     * Children of the form by index: 0 is the colour text input, 1 the fruit list with its own
     * options, '; ' delimiter and add button, 2 the product list from data source 1 filtered by
     * '<Color>', 3 the single-choice size list that also allows adding. tap and text take these
     * indexes. Gson's JsonParser.parseString reads leniently, so unquoted keys and single quotes
     * are accepted.
     */
    private static final String CONTROLS = "["
            + "{id: 'in_color', type: 'TextInput', name: 'Color'" + FRAME
            + ",{id: 'mc_fruit', type: 'MultipleChoiceList', options: ['Apple', 'Banana', 'Cherry'], delimiter: '; ', allowAddOptions: true,"
            + " placeHolder: 'Pick fruit'" + FRAME
            + ",{id: 'mc_product', type: 'MultipleChoiceList', choiceListSource: 'DATA_SOURCE', viewMode: 'EXTENDED',"
            + " dbOptions: {dataSourceId: 1, fieldId: 'name', sortOptions: [{field: 'name', ascending: true}],"
            + " serverSearchOptions: {whereItems: [{field: {id: 'colors'}, condition: 'EQUALS', queryVars: {from: '<Color>'}, operator: 'AND'}]}}" + FRAME
            + ",{id: 'mc_size', type: 'MultipleChoiceList', options: ['S', 'M'], selectionType: 'SINGLE', allowAddOptions: true" + FRAME
            + "]";

    private FormView openForm() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // Replaces whatever controls the example app's first tab had with CONTROLS before the app
        // is registered.
        app.getAsJsonObject("config").getAsJsonArray("tabs").get(0).getAsJsonObject().add("controls", JsonParser.parseString(CONTROLS));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        // The activity started after launch must be a TabBottomAppActivity, or the cast throws.
        TabBottomAppActivity window = (TabBottomAppActivity) StartApp.startNextActivity().get();
        return StartApp.form(window);
    }

    /**
     * A tap on the list, as the form's action factory runs it; the list dialog that it opens.
     */
    private static CustomListDialog tap(FormView form, int index) throws Exception {
        // The child at index must be an SMultiChoiceView, so index 0, the text input, cannot be
        // tapped.
        SMultiChoiceView view = (SMultiChoiceView) form.getChildAt(index);
        new MultichoiceClickListener(view.getControlId(), SnappiiApplication.getConfig().getControlById("tab_home").getControls(),
                form, view, form.getFormValue()).execute();
        // Polls up to 250 times at 20 ms, about five seconds, because the data-source list opens
        // its dialog only after loading. It stops once the newest dialog is a showing
        // CustomListDialog. If another kind of dialog is newest at the end, the cast below throws.
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof CustomListDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle, so work posted while the dialog appeared has run before its rows are
        // read.
        ShadowLooper.idleMainLooper();
        return (CustomListDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> rows(CustomListDialog dialog) {
        ShadowLooper.idleMainLooper();
        ListView list = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's label is the first child of the row view. Only rows laid out as children
            // of the ListView are counted.
            labels.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return labels;
    }

    private static void check(CustomListDialog dialog, String label) {
        // If the label is not among the rows, indexOf gives -1, getChildAt returns null and the
        // click throws a NullPointerException.
        int row = rows(dialog).indexOf(label);
        dialog.getListView().getChildAt(row).performClick();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The user adds an option of their own with the list dialog's add button.
     */
    private static void addOption(CustomListDialog dialog, String option) {
        // The neutral button is the list dialog's add button. It opens a second dialog, which
        // becomes the newest.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed option goes into the first EditText found in the add dialog's window.
        find((ViewGroup) add.getWindow().getDecorView(), EditText.class).setText(option);
        ok(add);
    }

    private static EditText text(FormView form, int index) {
        return find((ViewGroup) form.getChildAt(index), EditText.class);
    }

    private static SListValue value(FormView form, String controlId) {
        return (SListValue) form.getFormValue().getValueByControlId(controlId);
    }

    @Test
    public void theUserPicksAndRemovesChoicesFromTheConfigAndFromTheServersFilteredRows() throws Exception {
        FormView form = openForm();

        // the config's choices; what is picked shows joined by the delimiter and is the form's value
        assertEquals("Pick fruit", text(form, 1).getHint().toString());
        CustomListDialog dialog = tap(form, 1);
        assertEquals("[Apple, Banana, Cherry]", rows(dialog).toString());
        check(dialog, "Cherry");
        check(dialog, "Apple");
        ok(dialog);
        // Picks are joined in the order they were checked, not in option order: Cherry, then
        // Apple, gives "Cherry; Apple".
        assertEquals("Cherry; Apple", text(form, 1).getText().toString());
        assertEquals("[Cherry, Apple]", value(form, "mc_fruit").getData().toString());
        assertFalse(value(form, "mc_fruit").isEmpty());
        // Tapping a checked row again unchecks it, leaving only Apple.
        dialog = tap(form, 1);
        check(dialog, "Cherry");
        ok(dialog);
        assertEquals("[Apple]", value(form, "mc_fruit").getData().toString());

        // cleared, nothing is chosen: the field shows its empty text
        dialog = tap(form, 1);
        // The clear button empties every pick. After ok, the field's text is empty and its hint
        // shows again.
        dialog.getClearButton().performClick();
        ok(dialog);
        assertEquals("", text(form, 1).getText().toString());
        assertEquals("Pick fruit", text(form, 1).getHint().toString());
        assertTrue(value(form, "mc_fruit").isEmpty());

        // the data source's rows that the server picks with the form's colour; the search field
        // narrows them, and the picked ones show above the list
        text(form, 0).setText("brown");
        dialog = tap(form, 2);
        assertEquals("[Cocoa, Coffee]", rows(dialog).toString());
        ((TextView) dialog.findViewById(R.id.searchInput)).setText("cof");
        dialog.findViewById(R.id.searchButton).performClick();
        assertEquals("[Coffee]", rows(dialog).toString());
        check(dialog, "Coffee");
        // A checked row shows at once in the container above the list, before ok is pressed.
        ViewGroup picked = dialog.findViewById(R.id.choicesContainer);
        assertEquals("Coffee", ((TextView) picked.getChildAt(0).findViewById(R.id.choiceTitle)).getText().toString());
        ok(dialog);
        assertEquals("Coffee", text(form, 2).getText().toString());
        DatasourceItem row = value(form, "mc_product").getDataSourceItems().iterator().next();
        assertEquals("product-coffee", row.getPrimaryKey());
        // the colour entered again reloads the list; the pick stays in the form's value
        text(form, 0).setText("brown");
        assertEquals("product-coffee", value(form, "mc_product").getDataSourceItems().iterator().next().getPrimaryKey());

        // removed by its mark above the list
        dialog = tap(form, 2);
        picked = dialog.findViewById(R.id.choicesContainer);
        picked.getChildAt(0).findViewById(R.id.removeChoiceButton).performClick();
        // The remove mark takes the choice out of the container at once. The form's value changes
        // only after ok.
        assertEquals(0, picked.getChildCount());
        ok(dialog);
        assertEquals("", text(form, 2).getText().toString());
        assertTrue(value(form, "mc_product").getDataSourceItems().isEmpty());
        // the colour entered again with nothing picked reloads the list, which stops its spinner
        final int selects = server.server().received("selectData").size();
        text(form, 0).setText("brown");
        StartApp.waitFor(() -> server.server().received("selectData").size() > selects);
        StartApp.waitFor(() -> find((ViewGroup) form.getChildAt(2), ProgressBar.class).getVisibility() == View.GONE);
    }

    @Test
    public void aMultipleChoiceListKeepsThePicksMadeBeforeTheUserAddsAnOption() throws Exception {
        FormView form = openForm();
        CustomListDialog dialog = tap(form, 1);
        check(dialog, "Banana");
        // No ok is pressed: adding the option alone stores the pending Banana pick together with
        // Kiwi, in that order.
        addOption(dialog, "Kiwi");
        assertEquals("[Banana, Kiwi]", value(form, "mc_fruit").getData().toString());
    }

    @Test
    public void aSingleChoiceListKeepsOnlyTheLastPick_evenOneTheUserAdds() throws Exception {
        FormView form = openForm();
        CustomListDialog dialog = tap(form, 3);
        check(dialog, "S");
        // In a SINGLE list, checking M after S replaces S rather than adding to it.
        check(dialog, "M");
        ok(dialog);
        assertEquals("[M]", value(form, "mc_size").getData().toString());

        dialog = tap(form, 3);
        // An added option in a single-choice list replaces the earlier pick M and becomes the
        // field's text.
        addOption(dialog, "XL");
        assertEquals("[XL]", value(form, "mc_size").getData().toString());
        assertEquals("XL", text(form, 3).getText().toString());
    }
}
