/*
 * Robolectric tests of the custom button views on a tab placed in front of the example app's tabs.
 * openButtons writes a small PNG into a temporary folder and registers it among the app's files.
 * It then builds the tab from the button helper and launches the app. The first test covers theme
 * colours, press tint, the double-tap guard, image backgrounds, a linked caption and the enabling
 * of buttons by login state. The second covers how a progress wrapper keeps visibility while
 * loading.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.StartApp.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SImageValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CustomButtonTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Holds the generated logo image for the length of one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The title defaults to the id, and more is added after the frame, so it must start with a
     * comma. When more repeats title, the tests expect the later value, as with "Order now".
     */
    private static String button(String id, String type, int y, String more) {
        return "{id: '" + id + "', type: '" + type + "', controlType: 'BUTTON_TEXT', title: '" + id + "', frame: {x: 10, y: " + y
                + ", width: 300, height: 40}" + more + "}";
    }

    /**
     * The window of the example app whose first tab holds a themed text button, an image button
     * with its caption, the login-state buttons and a form sent without being shown.
     */
    private android.app.Activity openButtons() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        File logo = folder.newFile("logo.png");
        // A blank 20×10 image; its width is what the image-button checks compare against.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", logo);
        // The path is relative to the example app's folder, which is the folder given to addApp
        // for serving files.
        app.getAsJsonObject("files").addProperty("logo.png",
                ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile().toPath().relativize(logo.toPath()).toString());
        String tab = "{id: 'tab_buttons', type: 'UniversalForm', title: 'Buttons', controls: ["
                + button("btn_order", "SnappiiButton", 0, ", title: 'Order now', theme: {backgroundColor: {r: 200, g: 0, b: 0},"
                + " textColor: {r: 255, g: 255, b: 255}, pressColor: {r: 0, g: 0, b: 200}}") + ","
                + "{id: 'btn_logo', type: 'SnappiiButton', imageUrl: '/files/logo.png', linkedControlId: 'lbl_logo',"
                + " frame: {x: 10, y: 50, width: 40, height: 20}},"
                + "{id: 'btn_manual', type: 'PDFButton', imageUrl: '/files/logo.png', frame: {x: 200, y: 50, width: 40, height: 20}},"
                + "{id: 'lbl_logo', type: 'Label', text: 'Our logo', forButton: true, frame: {x: 60, y: 50, width: 100, height: 20}},"
                + button("btn_login", "LoginButton", 80, "") + "," + button("btn_signup", "SignupButton", 130, "") + ","
                + button("btn_logout", "LogoutButton", 180, "") + "," + button("btn_remove", "RemoveAccountButton", 230, "") + ","
                + button("form_send", "UniversalForm", 280, ", useInvisibleFormMode: true, controls: [],"
                + " actions: [{type: 'dataSource', dataSourceId: 2}]") + "]}";
        // A new array with the buttons tab first, so it is the form the launched window shows.
        JsonArray tabs = new JsonArray();
        tabs.add(JsonParser.parseString(tab));
        tabs.addAll(app.getAsJsonObject("config").getAsJsonArray("tabs"));
        app.getAsJsonObject("config").add("tabs", tabs);
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        return StartApp.startNextActivity().get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(FormView form, String controlId) {
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof SView && controlId.equals(((SView) form.getChildAt(i)).getControlId())) {
                return (T) form.getChildAt(i);
            }
        }
        throw new AssertionError("no view of " + controlId);
    }

    /**
     * The results come back in the order of the ids, so tests compare them as a string like
     * "[true, false]".
     */
    private static List<Boolean> enabled(FormView form, String... controlIds) {
        List<Boolean> enabled = new ArrayList<>();
        for (String controlId : controlIds) {
            enabled.add(view(form, controlId).isEnabled());
        }
        return enabled;
    }

    @Test
    public void theWindowShowsThemedButtonsWithTheirCaptionsAndTheLoginStateButtons() throws Exception {
        android.app.Activity window = openButtons();
        FormView form = form(window);
        // Sizes are set out for a 320-wide layout and scaled by the form's real width; 14 * scale
        // is the expected text size.
        float scale = form.getWidth() / 320f;

        // a text button: its title in the theme's colours and the app's text size less 2 points
        SCustomButtonView<?, ?> order = view(form, "btn_order");
        assertEquals("Order now", order.getText().toString());
        assertEquals(Color.WHITE, order.getCurrentTextColor());
        assertEquals(14 * scale, order.getTextSize(), 0.01);
        Drawable background = order.getBackground();
        assertEquals(Color.rgb(200, 0, 0), ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor());
        // The background has no colour filter until it is pressed, and the pressed state applies
        // the theme's pressColor over the red.
        assertNull(background.getCurrent().getColorFilter());
        order.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.rgb(0, 0, 200), PorterDuff.Mode.SRC_ATOP), background.getCurrent().getColorFilter());
        order.setPressed(false);
        assertNull(background.getCurrent().getColorFilter());
        // a tap runs the button's listener; a second one within a second is taken for the same
        final List<SView> tapped = new ArrayList<>();
        order.setSButtonClickListener(new SButtonListener() {
            @Override
            public void onSButtonClick(SView view) {
                tapped.add(view);
            }
        });
        // Two clicks in a row reach the listener only once, because the second falls inside the
        // one-second guard.
        order.performClick();
        order.performClick();
        assertEquals(1, tapped.size());

        // an image button (a PDF's too): the server's image, tinted while pressed; its caption follows it
        SCustomButtonView<?, ?> logo = view(form, "btn_logo");
        SCustomButtonView<?, ?> manual = view(form, "btn_manual");
        // Polls up to 500 times, 10 ms apart, until both buttons have swapped their background for
        // the loaded image.
        for (int i = 0; i < 500 && !(logo.getBackground() instanceof CustomStateListDrawable
                && manual.getBackground() instanceof CustomStateListDrawable); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(20, logo.getBackground().getIntrinsicWidth());
        assertEquals(20, manual.getBackground().getIntrinsicWidth());
        logo.setPressed(true);
        // While the image button is pressed, its image is tinted by a multiply filter.
        assertEquals(new PorterDuffColorFilter(0xFFFFBB00, PorterDuff.Mode.MULTIPLY), logo.getBackground().getCurrent().getColorFilter());
        View caption = view(form, "lbl_logo");
        // Disabling or hiding the image button carries over to its linked caption, which fades to
        // about 0.2745 alpha, the same fade used for the disabled logout button.
        logo.setViewEnabled(false);
        assertFalse(caption.isEnabled());
        assertEquals(0.2745f, caption.getAlpha(), 0.001);
        logo.setVisible(false);
        assertEquals(View.GONE, caption.getVisibility());

        // nobody logged in: login and sign-up work, logout and remove-account are faded and not
        // pressed even when touched
        assertEquals("[true, true, false, false]", enabled(form, "btn_login", "btn_signup", "btn_logout", "btn_remove").toString());
        SCustomButtonView<?, ?> logout = view(form, "btn_logout");
        assertEquals(0.2745f, logout.getAlpha(), 0.001);
        logout.setPressed(true);
        // A disabled button gets no pressed tint, even when setPressed is called.
        assertNull(logout.getBackground().getCurrent().getColorFilter());

        // a user logged in: the other way round
        UserLoginInfo user = new UserLoginInfo();
        user.setId(5);
        user.setEmail("ann@example.com");
        SnappiiApplication.getInstance().setUserInfo(user);
        // Resetting the form rebuilds its views, so the form is looked up again before the
        // login-state buttons are read.
        SnappiiApplication.getFormManager().resetCurrentForm();
        ShadowLooper.idleMainLooper();
        form = form(window);
        assertEquals("[false, false, true, true]", enabled(form, "btn_login", "btn_signup", "btn_logout", "btn_remove").toString());
        // logged out, the same buttons shown again: the login one works again
        SnappiiApplication.getInstance().setUserInfo(null);
        SCustomButtonView<SImageValue, ?> login = view(form, "btn_login");
        // Setting the value again makes the button re-check the login state, now logged out.
        login.setValue(login.getValue());
        assertTrue(login.isEnabled());
    }

    @Test
    public void theProgressWrapperKeepsTheVisibilityAskedForWhileItShowsProgress() throws Exception {
        FormView form = form(openButtons());
        // form_send is a form sent in invisible mode, shown in a progress wrapper: child 0 is the
        // button and child 1 the progress bar.
        SCustomButtonViewProgressWrapper<?, ?> send = view(form, "form_send");
        View button = send.getChildAt(0);
        ProgressBar progress = (ProgressBar) send.getChildAt(1);
        assertEquals(View.GONE, progress.getVisibility());

        send.setLoadingIndicator(true);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While loading, the wrapper still reports itself visible even though its button is
        // hidden.
        assertTrue(send.isVisible());
        // hidden while loading: the progress goes, and the button stays hidden when loading ends
        send.setVisible(false);
        assertEquals(View.GONE, progress.getVisibility());
        // When loading ends, the wrapper applies the visibility asked for during loading, so the
        // button stays hidden.
        send.setLoadingIndicator(false);
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(send.isVisible());
    }
}
