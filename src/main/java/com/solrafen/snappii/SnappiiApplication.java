/*
 * Sets up process-wide services when the process starts: logging and crash reporting, the Facebook
 * API, form management, internal and external storage, the image loader, leak detection, ads and
 * the AWS caching configuration. It then exposes that shared state through static and instance
 * accessors. Per-app data such as config, user credentials, processor URL and fonts comes from the
 * app module, which starts null and is installed later by the loader. Until then, accessors that
 * read the module fall back to null or to defaults. onTrimMemory records whether the app went to
 * the background and clears the in-memory caches.
 */
package com.solrafen.snappii;

import android.content.Context;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.j256.ormlite.logger.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.paypal.android.MEP.PayPal;
import com.squareup.leakcanary.LeakCanary;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.CrashlyticsReportingTree;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.ShoppingCartOld;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.common.DrawableUtils;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.facebook.FacebookApi;
import com.solrafen.snappii.facebook.FacebookApiFactory;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.payments.paypal.PaypalSettings;
import com.solrafen.snappii.storage.ExternalStorageProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.ui.view.FormManager;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class SnappiiApplication extends MultiDexApplication {
    /**
     * Passed to SAds.init in onCreate.
     */
    private static final String[] ADS_TEST_DEVICES = {"474E384704FAACC0905B04F4CDE0BB5B",
            "78EE44CA42D66F1AB05C701D365CC94F"};
    /**
     * Assigned in onCreate from getApplicationContext; getContext returns null before that.
     */
    private static Context context;
    private static SnappiiApplication instance;
    /**
     * Recomputed by every onTrimMemory call: true for the background or UI-hidden levels, false
     * for any other level.
     */
    private static boolean frombackground = false;
    /**
     * Created once in onCreate and shared through getFormManager.
     */
    private static FormManager formManager;
    /**
     * Reused by getPayPal until cleanPayPal clears it or a call asks for a different shipping
     * setting.
     */
    private PayPal mPayPal;
    private int adBoundsCount;
    private Rect windowRect;
    private PurchasesInfo purchasesInfo;
    /**
     * Built with the application object, so getShoppingCart never returns null.
     */
    private ShoppingCartOld shoppingCart = new ShoppingCartOld();
    private LocalizationProvider localizationProvider;
    /**
     * Null until a loader installs a module; AppLoader.init sets it back to null, so the accessors
     * below check for null.
     */
    private SnappiiAppModule appModule;

    public static SnappiiApplication getInstance() {
        return instance;
    }

    public static FormManager getFormManager() {
        return formManager;
    }

    /**
     * Returns null while no module is installed, for example before loading finishes or right
     * after AppLoader.init.
     */
    public static Config getConfig() {
        if (getInstance().getAppModule() != null) {
            return getInstance().getAppModule().getConfig();
        }
        return null;
    }

    public static AppTheme getAppTheme() {
        Config config = getConfig();
        return config != null ? config.getAppTheme() : null;
    }

    @Override
    public void onCreate() {
        // Assigned first so every later step of onCreate, and anything those steps reach, gets a
        // non-null getInstance.
        instance = this;
        super.onCreate();
        // Planted before the Timber call below so that call and all later ones reach the crash
        // reporting tree.
        initLoggers();
        Timber.i("onCreate");
        context = getApplicationContext();
        FacebookApi facebookApi = FacebookApiFactory.getApi();
        facebookApi.init(this);
        facebookApi.activateApp(this);
        formManager = new FormManager();
        // One configuration serves both providers; AppLoader.initStorageProviders later
        // re-initializes both with the subclass's configuration.
        StorageConfiguration storageConfiguration = new StorageConfiguration.Builder(context).build();
        InternalStorageProvider.getInstance().init(storageConfiguration);
        ExternalStorageProvider.getInstance().init(storageConfiguration);

        DrawableUtils.initUIL(context);
        // Sets ORMLite's logging level through the system property it reads.
        System.setProperty("com.j256.ormlite.logger.level", Log.Level.INFO.name());
        LeakCanary.install(this);

        SAds.init(ADS_TEST_DEVICES);
        AwsWrapper.loadCachingConfiguration(this);
    }

    private void initLoggers() {
        Timber.plant(new CrashlyticsReportingTree());
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        // Crashlytics is started with its core explicitly enabled; the values set below are
        // attached to crash reports.
        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build());
        Crashlytics.setString("build_version", "61049f3");
        Crashlytics.setString("build_date", "2017-12-21 15:10:10");
        Crashlytics.setInt("code_version", 45);
    }

    public void cleanPayPal() {
        mPayPal = null;
    }

    /**
     * Rebuilds the handle only when a config exists and either no handle is cached or the cached
     * one's shipping flag differs from includeShipping. For example, a handle built for shipping
     * is rebuilt when getPayPal(false) is called. The sandbox and live branches differ in the app
     * id and the numeric flag given to initWithAppID. If the settings are null, or an exception
     * occurs, the exception is logged and the previous handle, possibly null, is returned.
     */
    public PayPal getPayPal(boolean includeShipping) {
        Config config = getConfig();
        if (config != null && (mPayPal == null || mPayPal.getShippingEnabled() != includeShipping)) {
            try {
                PaypalSettings payment = config.getPaypalSettings();
                if (payment != null) {
                    if (payment.isSandbox()) {
                        mPayPal = PayPal.initWithAppID(SnappiiApplication.getContext(), "PAYPAL_SANDBOX_APP_ID", 0);
                    } else {
                        mPayPal = PayPal.initWithAppID(SnappiiApplication.getContext(), payment.getLiveAppId(), 1);
                    }
                    mPayPal.setLanguage("en_US");
                    mPayPal.setShippingEnabled(includeShipping);
                    mPayPal.setDynamicAmountCalculationEnabled(false);
                }
            } catch (Exception e) {
                Timber.e(e, "PayPal init:");
            }
        }
        return mPayPal;
    }

    public static Context getContext() {
        return context;
    }

    public boolean isPreview() {
        return getResources().getBoolean(com.snappii.project_database.R.bool.isPreviewApp);
    }

    /**
     * Synchronized; uses the module's URL provider when a module is installed, else the default
     * provider singleton.
     */
    public synchronized String getProcessorUrl() {
        return appModule != null ?
                appModule.getProcessorUrlProvider().getProcessorUrl() :
                DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
    }

    /**
     * Never returns null: with no module, or no stored user, it returns UserLoginInfo.EMPTY_USER.
     */
    public UserLoginInfo getUserInfo() {
        UserLoginInfo userLoginInfo = getAppModule() != null ? getAppModule().getUserCredentialsProvider().getUserInfo() : null;
        return userLoginInfo != null ? userLoginInfo : UserLoginInfo.EMPTY_USER;
    }

    /**
     * The info is dropped when no module is installed.
     */
    public void setUserInfo(UserLoginInfo info) {
        if (getAppModule() != null) {
            getAppModule().getUserCredentialsProvider().storeUserInfo(info);
        }
    }

    /**
     * These three delegate to the current LocationProvider strategy, which AppLoader initializes
     * in onLoaded.
     */
    public Location getLocation() {
        return LocationProvider.getStrategy().getLocation();
    }

    public Address getAddress() {
        return LocationProvider.getStrategy().getAddress();
    }

    public String getDistanceUnits() {
        return LocationProvider.getStrategy().getDistanceUnits();
    }

    public int getAdBoundsCount() {
        return adBoundsCount;
    }

    public void setAdBoundsCount(int adBoundsCount) {
        this.adBoundsCount = adBoundsCount;
    }

    public PurchasesInfo getPurchasesInfo() {
        return purchasesInfo;
    }

    public ShoppingCartOld getShoppingCart() {
        return shoppingCart;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    public void setLocalizationProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    public void setAppModule(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    /**
     * The font cache is skipped when no module is installed; the other three caches are always
     * cleared.
     */
    private void clearMemoryCache() {
        DataSourceManager.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearMemoryCache();
        FormulasEngine.clearCache();
        if (appModule != null) {
            appModule.getFontsProvider().clearMemoryCache();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // A later trim at a different level resets the flag to false.
        setFromBackground(level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_UI_HIDDEN);
        super.onTrimMemory(level);
        Timber.e("onTrimMemory at level %d", level);
        clearMemoryCache();
    }

    public static boolean isFromBackground() {
        return frombackground;
    }

    public static void setFromBackground(boolean val) {
        frombackground = val;
    }

    public void setWindowRect(Rect rect) {
        windowRect = rect;
    }

    public Rect getWindowRect() {
        return windowRect;
    }
}
