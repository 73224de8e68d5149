package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.json.adapters.ControlTypeAdapterFactory;
import com.solrafen.snappii.network.amazon.AmazonConfiguration;
import com.solrafen.snappii.payments.paypal.PaypalSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One app's config as its server sends it: the app's ids and name, its theme, its tabs (each a
 * control holding the controls of its pages) and its data sources.
 */
public class Config {
    @SerializedName("appId")
    private long appId;
    @SerializedName("appDbId")
    private Integer appDbId;
    @SerializedName("name")
    private String name;
    @SerializedName("theme")
    private AppTheme appTheme;
    @SerializedName("paypalSettings")
    private PaypalSettings paypalSettings;
    @SerializedName("paymentSettings")
    private PaymentSettings paymentSettings;
    @SerializedName("tabs")
    private List<Control> tabs = new ArrayList<>();
    @SerializedName("dataSources")
    private DataSource[] dataSources = new DataSource[0];
    @SerializedName("fonts")
    private List<String> fonts = new ArrayList<>();
    @SerializedName("amazonConfiguration")
    private AmazonConfiguration amazonConfiguration;
    @SerializedName("registrationTypes")
    private String[] registrationTypes;
    @SerializedName("userId")
    private String userId;
    @SerializedName("requestProcessorUrl")
    private String requestProcessorUrl;
    @SerializedName("memberType")
    private String memberType;
    @SerializedName("purchaseItemIds")
    private List<String> purchaseItemIds = new ArrayList<>();
    /**
     * The size of the screen that the app's pages were designed on, in the points of the controls'
     * frames.
     */
    @SerializedName("screenWidth")
    private int screenWidth = 320;
    @SerializedName("screenHeight")
    private int screenHeight = 480;
    /**
     * The size of the controls' text, in the points of the controls' frames.
     */
    @SerializedName("initTextSize")
    private float initTextSize = 16;

    @SerializedName("ownerInfo")
    private OwnerInfo ownerInfo;
    @SerializedName("purchaseConfig")
    private PurchaseConfig purchaseConfig;
    @SerializedName("subscriptionControlIds")
    private List<String> subscriptionControlIds = new ArrayList<>();
    @SerializedName("interstitialAdSettings")
    private InterstitialAdSettings interstitialAdSettings;
    @SerializedName("popupMessageSettings")
    private PopupMessageSettings popupMessageSettings;
    @SerializedName("canvasSettings")
    private CanvasSettings canvasSettings = new CanvasSettings();
    @SerializedName("backButtonFunction")
    private String backButtonFunction = "Close the app";
    @SerializedName("autoUpdateFormId")
    private String autoUpdateFormId;
    @SerializedName("defaultLoginFormId")
    private String defaultLoginFormId;

    private transient Map<String, Control> controlsById;

    /**
     * Reads a config as the server sends it: each control as the class its type names, PayPal
     * settings through PaypalSettings.parseJson.
     */
    public static Config fromJson(String json) {
        return createGson().fromJson(json, Config.class);
    }

    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new ControlTypeAdapterFactory())
                .registerTypeAdapter(PaypalSettings.class, new JsonDeserializer<PaypalSettings>() {
                    @Override
                    public PaypalSettings deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                        return PaypalSettings.parseJson(json.getAsJsonObject());
                    }
                })
                .create();
    }

    public long getAppId() {
        return appId;
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public String getName() {
        return name;
    }

    /**
     * The id of the user who owns the app.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * How users become members: "autoAssigned" makes a buyer of a listed item one.
     */
    public String getMemberType() {
        return memberType;
    }

    /**
     * Whether buying this item is a purchase that the app lists.
     */
    public boolean IsItemIdInPurchase(String itemId) {
        return purchaseItemIds.contains(itemId);
    }

    /**
     * Where the app registers for push notifications.
     */
    public String getRequestProcessorUrl() {
        return requestProcessorUrl;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * The size of the controls' text, in points; times getScale() it is in pixels.
     */
    public float getInitTextSize() {
        return initTextSize;
    }

    /**
     * The device's pixels per point of the controls' frames, for the screen's width in its current
     * orientation.
     */
    public double getScale() {
        return (double) SnappiiApplication.getContext().getResources().getDisplayMetrics().widthPixels / getScreenWidth();
    }

    /**
     * Whom the app's users contact about subscriptions; null when the config names no one.
     */
    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    /**
     * The items and subscriptions sold in the app; null when it sells none.
     */
    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    /**
     * Whether the control opens only for a user who owns one of the app's subscriptions.
     */
    public boolean isSubscriptionRequired(String controlId) {
        return subscriptionControlIds.contains(controlId);
    }

    /**
     * Null when the app shows no full-screen ads.
     */
    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    /**
     * Null when the app shows no popup message.
     */
    public PopupMessageSettings getPopupMessageSettings() {
        return popupMessageSettings;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    /**
     * What the back key does on a tab's own form: "Close the app" (the default) or "None".
     */
    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    /**
     * The form that is submitted again in the background when the app comes back to the
     * foreground; null when there is none.
     */
    public String getAutoUpdateFormId() {
        return autoUpdateFormId;
    }

    /**
     * The app's own form that a user logs in on; null when the app uses the built-in login.
     */
    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    /**
     * The currency and mode of the app's payment forms.
     */
    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    public PaypalSettings getPaypalSettings() {
        return paypalSettings;
    }

    /**
     * The names of the fonts that the app's controls use.
     */
    public List<String> getFonts() {
        return fonts;
    }

    /**
     * Null when the app keeps no files in Amazon's storage.
     */
    public AmazonConfiguration getAmazonConfiguration() {
        return amazonConfiguration;
    }

    public List<Control> getTabs() {
        return tabs;
    }

    public DataSource[] getDataSources() {
        return dataSources;
    }

    /**
     * Null for an unknown id.
     */
    public DataSource getDataSourceById(int dataSourceId) {
        for (DataSource dataSource : dataSources) {
            if (dataSource.getId() == dataSourceId) {
                return dataSource;
            }
        }
        return null;
    }

    /**
     * How users may sign up ("general" for email and password); null when the app has no sign-up.
     */
    public String[] getRegistrationTypes() {
        return registrationTypes;
    }

    /**
     * Any control of the app, a tab or one inside a tab, by its id; null for an unknown id.
     */
    public synchronized Control getControlById(String controlId) {
        if (controlsById == null) {
            controlsById = new HashMap<>();
            index(tabs);
        }
        return controlsById.get(controlId);
    }

    /**
     * Makes a control that the app built at runtime findable by its id.
     */
    public synchronized void addControlToControlMap(Control control) {
        getControlById(control.getControlId());
        controlsById.put(control.getControlId(), control);
    }

    private void index(List<Control> controls) {
        if (controls != null) {
            for (Control control : controls) {
                controlsById.put(control.getControlId(), control);
                index(control.getControls());
            }
        }
    }

    /**
     * The phone and e-mail of the app's owner.
     */
    public static class OwnerInfo {
        @SerializedName("phone")
        public String phone;
        @SerializedName("email")
        public String email;
    }
}
