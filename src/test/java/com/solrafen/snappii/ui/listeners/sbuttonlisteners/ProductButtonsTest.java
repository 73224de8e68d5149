/*
 * Robolectric tests that tap the buttons of a product form and check what each button leaves
 * behind. Each test first builds an app with the product form and a shopping-cart data source,
 * then has the test server serve it and launches it. It pushes one product onto the form manager
 * and taps controls through tap. While background work finishes, await keeps running the main
 * looper. The checks read view state, toasts, dialogs, started intents, and the requests and rows
 * the server recorded. openProduct sets window, which later intent and dialog checks need, and the
 * FileProvider cache is cleared around every test.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.StatesSupporting;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SFormValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The buttons of a product's form in the window: its PDF, the preload of data for offline work,
 * add to cart and add to favourites, each tapped on the form.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductButtonsTest {
    /**
     * Each test gets the server from this rule; tests read its stored rows and received requests
     * through it, and may stop it to simulate a lost server.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The tail of every control object: it adds the frame and the closing brace, so each control
     * text placed before it must stop without its own brace.
     */
    private static final String FRAME = ", frame: {x: 10, y: 10, width: 300, height: 40}}";
    /**
     * The control ids here are the ones the tests look up and tap. openProduct replaces the word
     * SERVER with the test server's URL, so the PDF link points at that server.
     */
    private static final String PRODUCT_FORM = "{id: 'tab_product', type: 'UniversalForm', title: 'Product', controls: ["
            + "{id: 'btn_pdf', type: 'PDFButton', title: 'Price list', controlType: 'BUTTON_TEXT', url: 'SERVER/reports/42/1.pdf',"
            + " fieldId: {id: 'priceList'}" + FRAME
            + ",{id: 'btn_preload', type: 'DataPreloadButton', title: 'Work offline', controlType: 'BUTTON_TEXT', dataSources: [1]" + FRAME
            + ",{id: 'btn_switch', type: 'DataPreloadButton', title: 'Go offline', controlType: 'BUTTON_TEXT', dataSources: [1],"
            + " offlineMode: true" + FRAME
            + ",{id: 'btn_cart', type: 'AddToCartButton', title: 'Buy', controlType: 'BUTTON_TEXT',"
            + " shoppingCartMapping: [{productsFieldId: 'name', shoppingCartFieldId: 'title'},"
            + " {productsFieldId: 'price', shoppingCartFieldId: 'price'}, {productsFieldId: 'weight', shoppingCartFieldId: 'weight'}]" + FRAME
            + ",{id: 'btn_favorite', type: 'AddToFavoritesButton', title: 'Keep', removeTitle: 'Forget', controlType: 'BUTTON_TEXT',"
            + " dataSourceId: 5, favoritesMode: 'Reference', favoritesMapping: [{favoritesFieldId: 'title', parentFieldId: 'name'}]" + FRAME
            + ",{id: 'btn_mail', type: 'EmailButton', title: 'Ask', controlType: 'BUTTON_TEXT', emailAddress: 'shop@example.com',"
            + " emailText: 'About', emailFieldId: 'email', emailTextFieldId: 'name'" + FRAME
            + ",{id: 'btn_call', type: 'CallButton', title: 'Call', controlType: 'BUTTON_TEXT', phoneNumber: '+15550100', phoneFieldId: 'phone'" + FRAME
            + "]}";
    /**
     * The cart data source, id -2: btn_cart's shoppingCartMapping fills title, price and weight,
     * and the addToCart test reads back the reference fields and quantity.
     */
    private static final String CART = "{id: -2, name: 'Shopping cart', type: 'table', remote: true, fields: [{id: 'referenceDataSource'},"
            + " {id: 'referenceRowPrimaryKey'}, {id: 'quantity', fieldType: 'numeric'}, {id: 'title'}, {id: 'price'}, {id: 'weight'}]}";

    /**
     * Stays null until openProduct runs, so intent and dialog checks must come after it.
     */
    private Activity window;

    /**
     * FileProvider keeps the roots it read once per process, while each test has its own data
     * folder.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // A private static field read by reflection. Clearing it before and after each test stops
        // roots from an earlier test's data folder from being used.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The launcher loads the app, the window opens and shows the product form with the product.
     */
    private FormView openProduct(JsonObject app, String productName) throws Exception {
        // The product form is appended after the example app's tabs, so it is not the first tab
        // and has to be pushed explicitly below.
        app.getAsJsonObject("config").getAsJsonArray("tabs").add(JsonParser.parseString(PRODUCT_FORM.replace("SERVER", server.server().getUrl())));
        app.getAsJsonObject("config").getAsJsonArray("dataSources").add(JsonParser.parseString(CART));
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        window = StartApp.startNextActivity().get();
        SFormValue product = new SFormValue("tab_product");
        // The product row is looked up only after launch, because product() queries data that the
        // loaded app provides.
        product.setDatasourceItem(product(productName));
        SnappiiApplication.getFormManager().pushForm(product);
        // Running the posted work builds the pushed form, so StartApp.form can then find it.
        ShadowLooper.idleMainLooper();
        return StartApp.form(window);
    }

    /**
     * User id 7 is the value the addToCart test expects in the cart row's snappii_userid.
     */
    private static void logIn() {
        UserLoginInfo ann = new UserLoginInfo();
        ann.setId(7);
        LoginUtils.loginUser(ann, "secret123");
    }

    /**
     * Only the page that a default query returns is searched, and rows are matched on the raw
     * "name" value. If no row matches, the test fails with an AssertionError instead of returning
     * null.
     */
    private static DatasourceItem product(String name) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            if (name.equals(item.getRawValues().get("name"))) {
                return item;
            }
        }
        throw new AssertionError("no product " + name);
    }

    /**
     * Only the form's direct children are searched; a control nested deeper is reported as
     * missing.
     */
    private static SView view(FormView form, String controlId) {
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof SView && controlId.equals(((SView) child).getControlId())) {
                return (SView) child;
            }
        }
        throw new AssertionError("no view " + controlId);
    }

    /**
     * The user taps the button (a wrapped one's own button) a second after the last tap, past
     * the button's guard against a double tap.
     */
    private static void tap(FormView form, String controlId) throws InterruptedException {
        // The one-second sleep makes every tap cost a second, but without it a second tap could be
        // swallowed as a double tap.
        View button = (View) view(form, controlId);
        Thread.sleep(1000);
        // performClick returns true only when a click listener ran, so the assert also checks that
        // the button, or the first child of a wrapper, is wired.
        assertTrue((button instanceof ViewGroup ? ((ViewGroup) button).getChildAt(0) : button).performClick());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 20 ms apart (about ten seconds). Each round idles the main looper
        // so callbacks posted by background work run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees the device as having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private List<JsonObject> cartRows() {
        // Rows the server holds for the cart data source, -2.
        return server.server().rows(42, -2);
    }

    @Test
    public void thePdfButtonDownloadsItsPdfOnceThenOpensTheCopy_offlineWithoutACopyItSaysSo() throws Exception {
        // the product has no price list of its own: the button's is the one
        FormView form = openProduct(ServerRule.exampleApp(), "Green tea");
        final SPDFButtonView button = (SPDFButtonView) view(form, "btn_pdf");
        String url = ((PDFButton) SnappiiApplication.getConfig().getControlById("btn_pdf")).getUrl();
        // Not activated before the first tap; activation is the sign that the download has
        // finished.
        assertFalse(button.isActivated());

        tap(form, "btn_pdf");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isActivated();
            }
        });
        assertEquals(url, button.getValue().getPdfUrl());
        // No activity handles PDFs yet, so the download succeeds but opening it only shows a
        // toast.
        assertEquals("No PDF viewers found on device", ShadowToast.getTextOfLatestToast());

        // the copy opens in a viewer, without the server
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(window.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(window.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // With the server stopped, a view intent on the second tap can only come from the copy
        // saved by the first tap.
        server.server().stop();
        tap(form, "btn_pdf");
        Intent opened = shadowOf(window).getNextStartedActivity();
        // Skips activities started before this tap until the PDF view intent is reached.
        while (!Intent.ACTION_VIEW.equals(opened.getAction())) {
            opened = shadowOf(window).getNextStartedActivity();
        }
        assertEquals("application/pdf", opened.getType());

        goOffline();
        // The assert holds only if the cached file existed, which proves the first download was
        // stored under this url. Deleting it leaves the offline tap with no copy.
        assertTrue(InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf").delete());
        tap(form, "btn_pdf");
        assertEquals("Can't download PDF.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void thePreloadButtonKeepsEveryRowPageByPageForOfflineWork() throws Exception {
        JsonObject app = ServerRule.exampleApp();
        // The 1000 added rows join the example's own rows in data source 1; the total of 1003
        // asserted below counts both.
        JsonArray products = app.getAsJsonObject("dataSources").getAsJsonArray("1");
        for (int i = 0; i < 1000; i++) {
            products.add(JsonParser.parseString("{name: 'Tea " + i + "', price: '" + i + "'}"));
        }
        FormView form = openProduct(app, "Cocoa");
        final SView button = view(form, "btn_preload");

        tap(form, "btn_preload");
        // The button stays disabled while preloading, and being enabled again is the end signal
        // that await waits for.
        assertFalse(button.isViewEnabled());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isViewEnabled();
            }
        });
        assertEquals("Data loading has been successfully finished.", ShadowToast.getTextOfLatestToast());
        List<String> pages = new ArrayList<>();
        // Only requests with a page size of 1000 belong to the preload. 1003 rows at 1000 per page
        // give two pages, starting at 0 and 1000.
        for (Map<String, String> select : server.server().received("selectData")) {
            if ("1000".equals(select.get("pageSize"))) {
                pages.add(select.get("start"));
            }
        }
        assertEquals("[0, 1000]", pages.toString());

        // offline, the rows come from the device
        server.server().stop();
        // Switches the app to reading from the device; the matching call at the end restores the
        // state, because it is shared across the app.
        OfflineModeManager.getInstance().changeButtonsState(window);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        query.setStart(1);
        query.setPageSize(500);
        // The total covers all 1003 stored rows even though the query asks for a page of 500
        // starting at 1.
        assertEquals(1003, DataSourceManager.getInstance().selectSync(query).getTotal());
        assertEquals("Tea 497", DataSourceManager.getInstance().selectSync(query).getItems().get(0).getRawValues().get("name"));
        OfflineModeManager.getInstance().changeButtonsState(window);
    }

    @Test
    public void theSwitchablePreloadButtonGoesOfflineOnceLoaded_tappedOfflineItGoesBackOnline() throws Exception {
        FormView form = openProduct(ServerRule.exampleApp(), "Cocoa");
        final SView button = view(form, "btn_switch");
        assertFalse(OfflineModeManager.getInstance().isOffline());

        tap(form, "btn_switch");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OfflineModeManager.getInstance().isOffline();
            }
        });
        // After the switch the button is enabled again, ready for the tap that goes back online.
        assertTrue(button.isViewEnabled());

        // The select count is taken before the second tap, so the equality below shows that going
        // online loaded no data.
        int selects = server.server().received("selectData").size();
        tap(form, "btn_switch");
        assertFalse(OfflineModeManager.getInstance().isOffline());
        assertEquals(selects, server.server().received("selectData").size());
    }

    @Test
    public void theMailAndCallButtonsTakeTheProductsFields_orTheirOwnWhereTheProductHasNone() throws Exception {
        FormView form = openProduct(ServerRule.exampleApp(), "Green tea");
        // the product has a name, but no e-mail address and no phone
        tap(form, "btn_mail");
        // The product has no email field, so the address comes from the button's own emailAddress;
        // the body comes from the product's name through emailTextFieldId.
        Intent mail = shadowOf(window).getNextStartedActivity();
        assertEquals("shop@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Green tea", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A GSM phone type lets the call go ahead, but no dialer activity is registered, so the
        // only result is the toast.
        shadowOf((TelephonyManager) window.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        tap(form, "btn_call");
        assertEquals("No applications to make a call found on device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToCartPutsTheProductInTheUsersCartOnce_aUserWhoIsNotLoggedInIsAskedToLogIn() throws Exception {
        FormView form = openProduct(ServerRule.exampleApp(), "Green tea");

        tap(form, "btn_cart");
        ShadowLooper.idleMainLooper();
        // Without a login, the tap only asks the user to log in; the positive button opens the
        // login fragment and writes nothing to the cart.
        assertEquals("Log in to your account to complete this action", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(window.getFragmentManager().findFragmentByTag("user_info_fragment") instanceof LoginFragment);
        assertTrue(cartRows().isEmpty());

        logIn();
        tap(form, "btn_cart");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cartRows().isEmpty();
            }
        });
        // The row joins the user id, the product's data source and key, a quantity of 1, and the
        // mapped fields. weight is empty because the product has no weight value.
        JsonObject row = cartRows().get(0);
        assertEquals("7", row.get("snappii_userid").getAsString());
        assertEquals("1", row.get("referenceDataSource").getAsString());
        assertEquals("product-tea", row.get("referenceRowPrimaryKey").getAsString());
        assertEquals("1", row.get("quantity").getAsString());
        assertEquals("Green tea", row.get("title").getAsString());
        assertEquals("4.5", row.get("price").getAsString());
        assertEquals("", row.get("weight").getAsString());
        assertEquals("This item will be added to your shopping cart.", ShadowToast.getTextOfLatestToast());

        // the same product again: the cart keeps its one row
        final int selects = server.server().received("selectData").size();
        tap(form, "btn_cart");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.server().received("selectData").size() > selects;
            }
        });
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, cartRows().size());
    }

    @Test
    public void theFavouritesButtonShowsWhetherTheProductIsAFavourite_aTapRemovesOrAddsIt() throws Exception {
        // the tea is a favourite of the user who isn't logged in (id 0) too
        JsonObject app = ServerRule.exampleApp();
        // The added favourite is for user id 0 and references the tea's key, so the button opens
        // in its remove state.
        app.getAsJsonObject("dataSources").getAsJsonArray("5").add(JsonParser.parseString("{favoritesMode: 'Reference',"
                + " parentDataSourceId: '1', referencePrimaryKey: 'product-tea', snappii_userid: '0'}"));
        final FormView form = openProduct(app, "Green tea");
        final SAddToFavoritesButtonView button = (SAddToFavoritesButtonView) view(form, "btn_favorite");
        awaitState(button, StatesSupporting.ButtonState.NEGATIVE);
        assertEquals("Forget", button.getValue().getTextValue());

        tap(form, "btn_favorite");
        awaitState(button, StatesSupporting.ButtonState.POSITIVE);
        assertEquals("Keep", button.getValue().getTextValue());
        // Removal marks the existing row, at index 3, as deleted instead of dropping it from the
        // stored rows.
        assertEquals("true", server.server().rows(42, 5).get(3).get("snappii_is_deleted").getAsString());

        tap(form, "btn_favorite");
        awaitState(button, StatesSupporting.ButtonState.NEGATIVE);
        // Adding again stores a new row at index 4. Its referenceMapping is the button's
        // favoritesMapping turned into a JSON object from favourite field to product field.
        JsonObject favorite = server.server().rows(42, 5).get(4);
        assertEquals("0", favorite.get("snappii_userid").getAsString());
        assertEquals("product-tea", favorite.get("referencePrimaryKey").getAsString());
        assertEquals("tab_product", favorite.get("referenceElementId").getAsString());
        assertEquals("{\"title\":\"name\"}", favorite.get("referenceMapping").getAsString());
    }

    /**
     * Waits through await until the favourites button reports the given state.
     */
    private static void awaitState(final SAddToFavoritesButtonView button, final StatesSupporting.ButtonState state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getButtonState() == state;
            }
        });
    }
}
