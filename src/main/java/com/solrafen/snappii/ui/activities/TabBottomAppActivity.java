/*
 * Hosts the app's tab or side navigation screen and wires it to purchases, notifications, offline
 * submits and app-wide events. onCreate either starts fresh through startApp, onConfigLoaded,
 * onFontsLoaded and renderApp(false), or restores the saved State and calls renderApp(true) to
 * keep the selected tab. When a tab has a formula with in-app purchases, rendering waits inside
 * applyPurchase until the billing setup and the purchase info refresh finish. Each renderApp call
 * inflates a new root view and replaces navigationPresenter, which back handling, the options menu
 * and tab events all read. Between onResumeFragments and onPause the activity is registered with
 * EventBus, the connectivity receiver, location updates and the offline-state listener.
 */
package com.solrafen.snappii.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.broadcastreceiver.ConnectivityChangeReceiver;
import com.solrafen.snappii.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.snappii.broadcastreceiver.SettingsBroadcastReceiver;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.SendSubscriptionInfoCommand;
import com.solrafen.snappii.network.responses.SubscriptionInfoResponse;
import com.solrafen.snappii.payments.paypal.PayPalCheckout;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.service.ShadowSubmitService;
import com.solrafen.snappii.ui.applayouts.BottomNavigationFactory;
import com.solrafen.snappii.ui.applayouts.NavigationFactory;
import com.solrafen.snappii.ui.applayouts.NavigationPresenter;
import com.solrafen.snappii.ui.applayouts.RootViewHolderImpl;
import com.solrafen.snappii.ui.applayouts.SideNavigationFactory;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.IapSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.fragments.SnappiiSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.popupreminder.PopupReminders;
import com.solrafen.snappii.ui.view.BackButtonListener;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.DoubleActionHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.StartupManager;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Its state is saved and restored through HasSerializableState, and each offline-state change
 * rebuilds the options menu.
 */
public class TabBottomAppActivity extends RxPermissionDispatcherActivity implements HasSerializableState, OfflineModeManager.OfflineStateChangeListener {
    /**
     * Only non-forced exits consult this handler: exitFromApp goes ahead when execute() returns
     * true and otherwise shows the "Press BACK again" toast. onPause cancels it, so a press made
     * before the pause is not paired with one made after it.
     */
    private DoubleActionHandler doubleBackPressHandler = new DoubleActionHandler(2000);
    /**
     * Bundle key for the State object; the simple class name makes it
     * "TabBottomAppActivity_state".
     */
    private static final String STATE_KEY = TabBottomAppActivity.class.getSimpleName() + "_state";
    /**
     * These six fields are copied into State by getState and back out by loadState. In this class
     * only currentTab changes after that: renderApp(false) sets it to "" and onTabChanged sets it
     * to the selected tab.
     */
    private Integer appId;
    private String appName;
    private String appVersion;
    private String appVersionMinor;
    private String itunesVersion;
    private String currentTab;
    /**
     * Stays null unless applyPurchase finds the billing permission granted and a purchase config
     * present. For that reason onDestroy, onActivityResult and the StartPurchaseEvent handler each
     * check it before use.
     */
    private PurchaseHelper purchaseHelper;
    /**
     * Made in onCreate, except on the early return for restored state, and passed to
     * StartupManager when a startup intent is handled.
     */
    private NewSnappiiRequestor requestor;
    /**
     * Registered in onResumeFragments and unregistered in onPause, so it only receives broadcasts
     * while the screen is in the foreground.
     */
    private ConnectivityChangeReceiver connectivityChangeReceiver;

    /**
     * Null until the first renderApp, and replaced by each later render. Rendering can wait on the
     * purchase setup, so several handlers test it for null first.
     */
    private NavigationPresenter navigationPresenter;

    /**
     * Both local receivers are registered in onCreate and unregistered in onDestroy, inside the
     * same requestor check that covers the early return.
     */
    private NavigationBroadcastReceiver broadcastReceiver;
    private SettingsBroadcastReceiver settingsReceiver;

    /**
     * cleanRun stays true only when there is no saved instance state. The startActivity runnable
     * then chooses between a full start and a re-render that keeps the restored tab.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Timber.i("onCreate %s", savedInstanceState);
        super.onCreate(savedInstanceState);
        // The config is read before any restore, because it is also needed for the tab list and
        // the popup settings further down.
        Config config = SnappiiApplication.getConfig();
        boolean cleanRun = true;
        if (savedInstanceState != null) {
            // Returning here skips all setup below. requestor and the receivers stay null, which is
            // why onDestroy checks requestor.
            if (Utils.checkConfigAndGoodbye(this)) return;
            loadState(savedInstanceState.getSerializable(STATE_KEY));
            cleanRun = false;
        }
        requestor = new NewSnappiiRequestor();
        // The framework action bar is hidden; renderApp later installs the layout's toolbar
        // through setSupportActionBar instead.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        broadcastReceiver = new NavigationBroadcastReceiver(this);


        // Navigation requests reach this activity as local broadcasts with this action, and they
        // are delivered only inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.solrafen.snappii.SNAPPII_ACTION"));
        // a login control's settings open in the form container
        settingsReceiver = new SettingsBroadcastReceiver(this, R.id.form_container);
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, new IntentFilter(SettingsBroadcastReceiver.SETTINGS_ACTION));

        // Used only for its hasFormulaWithIap check below.
        TabsVisibilityManager tabsVisibilityManager = new TabsVisibilityManager(config.getTabs());

        // Reminders are set up here and then shown on every onResumeFragments through showPopups.
        PopupReminders.init(config.getPopupMessageSettings());

        // The runnable below needs an effectively final copy of cleanRun.
        final boolean finalCleanRun = cleanRun;
        Runnable startActivity = new Runnable() {
            @Override
            public void run() {
                // start activity if needed
                if (finalCleanRun) {
                    try {
                        // A failure while starting is logged together with the app version and
                        // name instead of crashing the activity; appVersion and appName may still
                        // be null on a clean run.
                        startApp();
                    } catch (Exception exc) {
                        Timber.e(exc, "App activity: AppVersion=" + appVersion + "; AppName=" + appName);
                    }
                } else {
                    renderApp(true);
                }
            }
        };

        // With a tab that has a formula with in-app purchases, the runnable runs only after the
        // purchase setup reports back, so purchase info is ready before the tabs render. Otherwise
        // the setup starts with no callback and rendering happens at once.
        if (tabsVisibilityManager.hasFormulaWithIap()) {
            applyPurchase(startActivity);
        } else {
            applyPurchase(null);
            startActivity.run();
        }
    }

    /**
     * This step runs on every resume. EventBus delivers any pending sticky events at registration,
     * so events posted while the activity was paused are handled here.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The form manager is pointed at this instance before any event or render can use it.
        SnappiiApplication.getFormManager().setActivity(this);

        EventBus.getDefault().register(this);

        LocationProvider.getStrategy().subscribeToUpdates();

        // The receiver hears both the system connectivity broadcast and the app's own
        // connectivity-change action.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.snappii.project_database.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityChangeReceiver, intentFilter);
        OfflineModeManager.getInstance().registerStateChangedListener(this);

        Config config = SnappiiApplication.getConfig();
        // The shadow submit service starts only when an auto-update form is configured and the app
        // has just come back from the background. Clearing the flag keeps the next resume from
        // starting it again.
        if (null != config && null != config.getAutoUpdateFormId() && SnappiiApplication.isFromBackground()) {
            ShadowSubmitService.startService(this);
            SnappiiApplication.setFromBackground(false);
        }
        showPopups();
    }

    /**
     * Full re-render that drops the current tab selection.
     */
    public void renderApp() {
        renderApp(false);
    }

    /**
     * With false, currentTab becomes "" and the form manager's tabs are reset, so the presenter
     * starts from its default tab. With true, used after a restore, the current tab is kept if it
     * still exists. Every call builds a new root view and a new navigationPresenter.
     */
    public void renderApp(boolean forceCurrentTabSelectedIfExists) {
        if (!forceCurrentTabSelectedIfExists) {
            currentTab = "";
            SnappiiApplication.getFormManager().resetTabs();
        }
        Config config = SnappiiApplication.getConfig();
        try {
            // Device details are only logged; a failed package lookup is logged too and does not
            // stop rendering.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Timber.i("Device: " + Build.MODEL + ", OS Version: " + Build.VERSION.RELEASE + ", Uid: " + applicationInfo.uid + ", screenW: " + config.getScreenWidth() + ", screenH: " + config.getScreenHeight());
        } catch (Exception e) {
            Timber.i(e);
        }

        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        NavigationFactory navigationFactory = getNavigationFactory(appModule);

        View view = getWindow().getDecorView();

        // The decor view is passed only so layout params resolve; attachToRoot is false, so the
        // root is not added to the window here.
        View root = LayoutInflater.from(this).inflate(R.layout.app_activity_layout, (ViewGroup) view, false);

        RootViewHolderImpl viewHolder = new RootViewHolderImpl(root);
        navigationPresenter = navigationFactory.createPresenter(viewHolder);
        Toolbar toolbar = viewHolder.getToolbar();

        setSupportActionBar(toolbar);
        // The presenter receives the form manager and the flag that decides whether the current
        // tab is reselected.
        navigationPresenter.setup(this, SnappiiApplication.getFormManager(), forceCurrentTabSelectedIfExists);

        ActionBarPresenter actionBarPresenter = SnappiiApplication.getInstance().getAppModule().getActionBarPresenter();
        // The toolbar style is applied after setup, because the toolbar only becomes the action
        // bar inside this call.
        actionBarPresenter.applyStyle(this, SnappiiApplication.getAppTheme());

        // A custom startup intent is handled after every render, including the re-renders done by
        // refresh.
        if (StartupManager.isCustomStartup(getIntent())) {
            StartupManager.doStartup(this, getIntent(), requestor);
        }
    }

    /**
     * Navigation type 0 gives bottom navigation; any other value, such as 1 or 2, gives side
     * navigation.
     */
    private NavigationFactory getNavigationFactory(SnappiiAppModule appModule) {
        NavigationFactory navigationFactory;
        int type = appModule.getConfig().getCanvasSettings().getNavigationSettings().getNavigationType();
        switch (type) {
            // bottom navigation
            case 0: {
                navigationFactory = new BottomNavigationFactory(appModule);
                break;
            }
            default: {
                navigationFactory = new SideNavigationFactory(appModule);
            }
        }
        return navigationFactory;
    }

    /**
     * The State snapshot is stored under STATE_KEY; onCreate reads it back through loadState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY, getState());
    }

    /**
     * The form fragment is looked up by the "mainFragment" tag; the instanceof check also covers a
     * missing fragment.
     */
    @Deprecated
    public void forceSendActivityResults() {
        Fragment fragment = getFragmentManager().findFragmentByTag("mainFragment");
        if (fragment instanceof FormFragment) {
            ((FormFragment) fragment).sendActivityResults();
        }
    }

    /**
     * Undoes the registrations made in onResumeFragments and pauses any audio that is playing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

        PlaybackSession currentPlaying = AudioController.getInstance(this).getCurrentPlaying();
        if (currentPlaying != null) {
            currentPlaying.pause();
        }
        doubleBackPressHandler.cancel();
        LocationProvider.getStrategy().unsubscribeToUpdates();
        unregisterReceiver(connectivityChangeReceiver);
        OfflineModeManager.getInstance().unregisterStateChangedListener(this);
    }

    /**
     * Adds nothing to the inherited stop handling.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * requestor is non-null only when onCreate ran its full setup, so it also tells whether the
     * two local receivers were registered. The purchase helper is disposed and cleared so the
     * billing connection is not kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != requestor) {
            requestor.destroy();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        }
        if (purchaseHelper != null) {
            Timber.d("Destroying IAP helper");
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in a fixed order: the navigation presenter, then the fragment back
        // stack, then the form's own back step, then the configured back-button function. The
        // first step that handles it stops the rest. A window still waiting to show its tabs has
        // no navigation presenter yet.
        if (navigationPresenter != null && navigationPresenter.backButtonPressed()) {
            return;
        }
        // a view on screen (a drawing with changes) may take the press before the window
        for (BackButtonListener view : ViewUtils.findShownViews(findViewById(android.R.id.content), BackButtonListener.class)) {
            if (view.onBackButtonPressed()) {
                return;
            }
        }
        // A fragment back stack entry is popped at once. Only when there is none does the form get
        // a chance to go back through navigateBack.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else if (!navigateBack()) {
            // "Close the app" goes through the double-press check in exitFromApp. "None", and any
            // other configured value, leaves the press unhandled.
            if (SnappiiApplication.getConfig() != null) {
                String backButtonFunction = SnappiiApplication.getConfig().getBackButtonFunction();
                switch (backButtonFunction) {
                    case "Close the app": {
                        exitFromApp(false);
                        break;
                    }
                    case "None": {
                        //do nothing
                    }
                }
            }
        }
    }

    /**
     * Returns false, so no menu is shown, until both the action bar presenter and the navigation
     * presenter exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean menuCreated = false;
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule != null) {
            ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
            // The menu depends on the current tab index, so it waits for the navigationPresenter
            // that rendering makes (it may wait on the purchase setup); setSupportActionBar in
            // renderApp builds the menu again.
            if (actionBarPresenter != null && navigationPresenter != null) {
                int menuRes = actionBarPresenter.getMenu();
                inflater.inflate(menuRes, menu);
                actionBarPresenter.configureMenu(this, menu, appModule, SnappiiApplication.getConfig(), SnappiiApplication.getFormManager(), navigationPresenter.getCurrentTabIndex());
                menuCreated = true;
            }
        }
        return menuCreated;
    }

    /**
     * Handlers run in order: the action bar presenter, then the framework, then the navigation
     * presenter. The first one that returns true stops the chain.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarPresenter actionBarPresenter = SnappiiApplication.getInstance().getAppModule().getActionBarPresenter();
        return actionBarPresenter.processMenuItemClick(this, item) || super.onOptionsItemSelected(item) || navigationPresenter.optionsItemSelected(item);
    }

    /**
     * Used when a login change does not need a reload; it re-renders in place with the tab
     * selection reset.
     */
    private void refresh() {
        Timber.i("Refresh activity");
        renderApp();
    }

    /**
     * The module's restarter builds the restart intent; this activity finishes so the restarted
     * one replaces it.
     */
    private void reloadApp() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        AppRestarter appRestarter = appModule.getAppRestarter();
        Intent restartIntent = appRestarter.getRestartIntent(appModule);
        startActivity(restartIntent);
        // finish() follows startActivity so the old instance does not stay on the back stack under
        // the new one.
        finish();
    }

    /**
     * Results take one of three routes: a pending ActivityResultBus request, PayPal checkout, or
     * the purchase helper and then the inherited handling. Any exception is logged, so a failing
     * route cannot crash the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            SBundle sBundle = ActivityResultBus.getInstance().getData(requestCode);

            // A bundle waiting for this request code receives the result code and data, and no
            // other handling runs.
            if (sBundle != null) {
                sBundle.setResultCode(resultCode);
                sBundle.setData(data);
            } else if (requestCode == PayPalCheckout.REQUEST_CODE) {
                // PayPal checkout result
                String toastMessage = "";
                // RESULT_OK empties the shopping cart and shows the success text; RESULT_CANCELED
                // shows the cancel text. Any other code leaves the message blank, so no toast
                // appears.
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        SnappiiApplication.getInstance().getShoppingCart().clear();
                        toastMessage = Utils.getLocalString("paypalOrderSuccessMessage");
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        toastMessage = Utils.getLocalString("paypalOrderCancelledTitle");
                        break;
                    }
                }
                if (StringUtils.isNotBlank(toastMessage)) {
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                boolean handled = false;
                // 5080 is the request code that the StartPurchaseEvent handler passes to both
                // purchase flows. If the helper does not claim the result, the inherited handling
                // gets it.
                if (purchaseHelper != null && requestCode == 5080) {
                    handled = purchaseHelper.handleActivityResult(requestCode, resultCode, data);
                }
                if (!handled) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception exc) {
            Timber.e(exc, "OnActivityResult base activity");
        }
    }

    /**
     * force is true only for the ExitFromApplication event, which skips the double-press check.
     * The back button passes false, so the first press shows the toast and only a press for which
     * execute() returns true exits through the module's exit behaviour.
     */
    private void exitFromApp(boolean force) {
        if (force || doubleBackPressHandler.execute()) {
            ExitAppBehaviour exitBehaviour = SnappiiApplication.getInstance().getAppModule().getExitBehaviour();
            exitBehaviour.exit(this);
        } else {
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when there is no fragment tagged "mainFragment" or when its goBack() reports
     * nothing to go back to.
     */
    private boolean navigateBack() {
        FormFragment formFragment = (FormFragment) getFragmentManager().findFragmentByTag("mainFragment");
        return formFragment != null && formFragment.goBack();
    }

    /**
     * Takes a snapshot of the six saved fields into a new State.
     */
    @Override
    public Serializable getState() {
        State state = new State();
        state.appId = appId;
        state.appName = appName;
        state.appVersion = appVersion;
        state.appVersionMinor = appVersionMinor;
        state.itunesVersion = itunesVersion;
        state.currentTab = currentTab;
        return state;
    }

    /**
     * Anything that is not a State, null included, leaves every field unchanged.
     */
    @Override
    public void loadState(Serializable serializedData) {
        if (serializedData instanceof State) {
            State state = (State) serializedData;
            appId = state.appId;
            appName = state.appName;
            appVersion = state.appVersion;
            appVersionMinor = state.appVersionMinor;
            itunesVersion = state.itunesVersion;
            currentTab = state.currentTab;
        }
    }

    /**
     * Plain Serializable holder whose fields are package-private so the enclosing class can set
     * them directly.
     */
    public static class State implements Serializable {
        Integer appId;
        String appName;
        String appVersion;
        String appVersionMinor;
        String itunesVersion;
        String currentTab;
    }

    /**
     * Starts the clean-run sequence from the current config.
     */
    public void startApp() {
        Timber.i("Start APP");
        onConfigLoaded(SnappiiApplication.getConfig());
    }

    /**
     * The keyboard is hidden before any switch. When TabChanger reports no change, currentTab
     * keeps its old value, so selecting that tab again retries the switch rather than resetting a
     * form.
     */
    public void onTabChanged(String tabName) {
        Utils.hideKeyboard(this, getCurrentFocus());
        // After renderApp(false) currentTab is "" (null when restored from a state saved before the
        // first render), so the first real selection goes through TabChanger. Reselecting the same
        // tab resets that tab's form instead of switching.
        if (StringUtils.equals(currentTab, tabName)) {
            SnappiiApplication.getFormManager().resetCurrentForm();
            currentTab = tabName;
        } else {
            boolean changed = new TabChanger().changeTab(tabName, this);
            if (changed) {
                currentTab = tabName;
            }
        }
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    public void setPurchaseHelper(final PurchaseHelper purchaseHelper) {
        this.purchaseHelper = purchaseHelper;
    }

    /**
     * Stores the theme's background and foreground colors in the "colortheme" preferences; apply()
     * writes them asynchronously.
     */
    private void saveColorSetting(AppTheme appTheme) {
        SharedPreferences settings = PreferenceManager.getSharedPreferences("colortheme");
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("background", appTheme.getBackgroundColor());
        edit.putInt("foreground", appTheme.getForegroundColor());
        edit.apply();
    }

    /**
     * Order of steps: PayPal cleanup, notification registration, ad counter, saved colors, a menu
     * rebuild, and then onFontsLoaded, which renders and starts the offline submit service. The ad
     * bounds count is set to -1 only when ads are shown on tabs.
     */
    private void onConfigLoaded(Config config) {
        SnappiiApplication.getInstance().cleanPayPal();
        applyNotifications();
        InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
        if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnTabs()) {
            SnappiiApplication.getInstance().setAdBoundsCount(-1);
        }
        saveColorSetting(SnappiiApplication.getAppTheme());
        // Requests a menu rebuild; onCreateOptionsMenu still returns false until the render below
        // creates navigationPresenter.
        invalidateOptionsMenu();
        onFontsLoaded();
    }

    /**
     * Registers for push notifications when the module supports them, and otherwise unregisters
     * with the same sender id.
     */
    private void applyNotifications() {
        boolean allowNotifications = appSupportPushNotifications();
        if (allowNotifications) {
            registryNotification();
        } else {
            Timber.d("Notifications permission is not granted");
            disableNotifications();
        }
    }

    private boolean appSupportPushNotifications() {
        NotificationSupport notificationSupport = SnappiiApplication.getInstance().getAppModule().getNotificationSupport();
        return notificationSupport.isSupportPushNotifications();
    }

    private void disableNotifications() {
        NotificationSupport notificationSupport = SnappiiApplication.getInstance().getAppModule().getNotificationSupport();
        notificationSupport.unregister(this, getString(R.string.senderId));
    }

    /**
     * Asks for the billing permission on every onCreate. A denial is reported with a toast only
     * when the app has a purchase config. initPurchase runs only when the permission is granted
     * and a purchase config exists; in every other case afterInit runs directly. The error handler
     * only logs, so afterInit is not run on that path.
     */
    private void applyPurchase(final Runnable afterInit) {
        new RxPermissionDispatcher(this).request("com.android.vending.BILLING").
                subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        boolean appSupportPurchase = appSupportPurchase();
                        if (appSupportPurchase) {
                            if (!granted) {
                                Toast.makeText(TabBottomAppActivity.this, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (granted && appSupportPurchase) {
                            initPurchase(afterInit);
                        } else {
                            if (afterInit != null) {
                                afterInit.run();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable);
                    }

                });
    }

    /**
     * Purchases count as supported exactly when the config carries a purchase config.
     */
    private boolean appSupportPurchase() {
        return SnappiiApplication.getConfig().getPurchaseConfig() != null;
    }

    /**
     * Creates the helper with the key from the iap string resource and the app prefs, then starts
     * an asynchronous setup. A successful setup refreshes the purchase info first. afterInit then
     * runs once, whether that refresh succeeds or fails, and once directly when the setup itself
     * fails.
     */
    private void initPurchase(final Runnable afterInit) {
        Timber.i("Start init purchases");
        String key = getString(R.string.iap);
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        purchaseHelper = new PurchaseHelper(SnappiiApplication.getContext(), key, appModule.getAppPrefsProvider().getAppPrefs());
        purchaseHelper.enableDebugLogging(true);
        setPurchaseHelper(purchaseHelper);
        purchaseHelper.startSetup(new PurchaseHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Timber.i("Purchases configured. " + result.toString());
                // The purchase info refresh happens only after a successful setup; a failed setup
                // skips straight to afterInit.
                if (result.isSuccess()) {
                    purchaseHelper.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
                        @Override
                        public void onSuccess(PurchasesInfo result) {
                            Timber.i("Purchases info successfully updated");
                            super.onSuccess(result);
                            if (afterInit != null) {
                                afterInit.run();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Timber.i(e, "Purchases info update failed");
                            super.onError(e);
                            if (afterInit != null) {
                                afterInit.run();
                            }
                        }
                    });
                } else {
                    if (afterInit != null) {
                        afterInit.run();
                    }
                }
            }
        });
    }

    /**
     * Renders with the tab selection reset, then starts the offline submit service.
     */
    private void onFontsLoaded() {
        renderApp(false);
        startOfflineSubmitService();
    }

    /**
     * The action comes from the service itself. The same start is used again after a successful
     * OAuth registration, so queued submissions can run.
     */
    private void startOfflineSubmitService() {
        Intent i = new Intent(this, OfflineSubmitService.class);
        i.setAction(OfflineSubmitService.getOfflineSubmitIntentAction(this));
        startService(i);
    }

    private void showPopups() {
        PopupReminders.showReminders(this);
    }

    /**
     * Skipped when no config is loaded, because the registration needs the config's app id along
     * with the sender id.
     */
    private void registryNotification() {
        SnappiiApplication application = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            NotificationSupport notificationSupport = application.getAppModule().getNotificationSupport();
            notificationSupport.register(getApplicationContext(), getString(R.string.senderId), config.getAppId());
        }
    }

    /**
     * Runs only while the activity is resumed, because the listener is registered in
     * onResumeFragments and removed in onPause.
     */
    @Override
    public void onOfflineStateChange() {
        invalidateOptionsMenu();
    }

    /**
     * Unlike renderApp, this path calls doStartup without first checking isCustomStartup.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Utils.checkConfigAndGoodbye(this)) return;
        StartupManager.doStartup(this, intent, requestor);
    }

    /**
     * This subscription is not sticky, so a logout posted while the activity is paused is not
     * replayed on resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.LogoutUser event) {
        LoginUtils.logout();
    }

    /**
     * Both the refresh and the reload events end in the same restart through reloadApp.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.RefreshApplication event) {
        // for sticky event consumed
        EventBus.getDefault().removeStickyEvent(event);
        reloadApp();
    }

    /**
     * Removing the sticky event first keeps it from firing again at the next resume; force skips
     * the double-press check.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ExitFromApplication event) {
        EventBus.getDefault().removeStickyEvent(event);
        exitFromApp(true);
    }

    /**
     * Same handling as RefreshApplication: consume the sticky event, then restart through
     * reloadApp.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ReloadApplication event) {
        EventBus.getDefault().removeStickyEvent(event);
        reloadApp();
    }

    /**
     * The module decides from the new login info whether a full restart is needed. A restart first
     * resets the load request; otherwise refresh re-renders in place.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UserInfoChanged event) {
        EventBus.getDefault().removeStickyEvent(event);
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        boolean shouldReloadAfterLoginChange = appModule.shouldReloadAfterLoginChange(event.loginInfo);
        if (shouldReloadAfterLoginChange) {
            resetLoadRequestState(appModule);
            reloadApp();
        } else {
            refresh();
        }
    }

    /**
     * Sets the update state back to 0, clears the branch selection and allows the update check
     * again. It is safe to call with a null module or load request.
     */
    private void resetLoadRequestState(SnappiiAppModule appModule) {
        if (appModule != null) {
            AppLoadRequest loadRequest = appModule.getAppLoadRequest();
            if (loadRequest != null) {
                loadRequest.setUpdateState(0);
                loadRequest.setBranchSelected(false);
                loadRequest.setNotCheckUpdate(false);
            }
        }
    }

    /**
     * The listener keeps the helper, product and caller control so it can report the purchase.
     * "subs" starts a subscription flow and "inapp" a one-time purchase flow; any other type
     * starts nothing. Both flows use request code 5080, which onActivityResult passes back to the
     * helper.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.StartPurchaseEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (purchaseHelper == null) {
            Timber.e("PurchaseHelper is null while trying to launch purchase process for item " + event.productId);
        } else {
            PurchaseHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new ItemPurchaseListener(purchaseHelper, event.productId, event.callerControlId);

            try {
                switch (event.purchaseItemType) {
                    case "subs": {
                        purchaseHelper.launchSubscriptionPurchaseFlow(
                                this,
                                event.productId,
                                5080,
                                purchaseFinishedListener);
                        break;
                    }
                    case "inapp": {
                        purchaseHelper.launchPurchaseFlow(
                                TabBottomAppActivity.this,
                                event.productId,
                                5080,
                                purchaseFinishedListener);
                        break;
                    }
                }
            } catch (IllegalStateException ex) {
                // An IllegalStateException from launching a flow is logged and the user sees a
                // retry toast instead of a crash.
                Timber.e(ex);
                Toast.makeText(TabBottomAppActivity.this, "An error occured. Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the subscription dialog only when a config is loaded; owner phone and email become
     * null when the config has no owner info.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.NeedSnappiiSubscription event) {
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            int primaryColor = config.getAppTheme().getNavBarColor();
            int userId = SnappiiApplication.getInstance().getUserInfo().getID();
            String configUserId = config.getUserId();
            // The numeric user id is compared as text, so user 42 counts as the owner when the
            // config user id is "42".
            boolean appOwner = String.valueOf(userId).equals(configUserId);
            Config.OwnerInfo ownerInfo = config.getOwnerInfo();
            SnappiiSubscriptionsDialogFragment df = SnappiiSubscriptionsDialogFragment.newInstance(ownerInfo != null ? ownerInfo.phone : null,
                    ownerInfo != null ? ownerInfo.email : null, primaryColor, appOwner);
            df.show(getFragmentManager(), SnappiiSubscriptionsDialogFragment.TAG);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.NeedIapSubscription event) {
        // an app whose trial of in-app purchases has ended sells no plan: the control needs the
        // app's own subscription, which its owner holds
        AppInfo.IAP iap = SnappiiApplication.getInstance().getAppModule().getAppInfo().getIap();
        if (iap != null && iap.isTrialExpired()) {
            EventBus.getDefault().post(new BusMessages.NeedSnappiiSubscription());
            return;
        }
        // Otherwise the dialog offers the plans the user does not own yet.
        showIapSubscriptionsDialog(event.callerControlId);
    }

    /**
     * Removing by class drops any sticky event of this type. The dialog cannot be cancelled, so
     * the user must choose yes or no.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.RefreshAppRequestEvent refreshAppRequestEvent) {
        // for sticky event consumed
        EventBus.getDefault().removeStickyEvent(BusMessages.RefreshAppRequestEvent.class);

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(Utils.getLocalString(this, "refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, refreshAppRequestEvent.appName))
                .setMessage(Utils.getLocalString(this, "refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, refreshAppRequestEvent.appName))
                .setPositiveButton(Utils.getLocalString(this, "okButton", R.string.okButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons clear the same notification first.
                        Utils.cancelNotification(TabBottomAppActivity.this, 982375102);

                        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                        AppLoadRequest appLoadRequest = appModule.getAppLoadRequest();
                        // The load request is filled from the event's app id and branch so the
                        // restart loads that branch; forceStart builds the intent and this
                        // activity finishes.
                        appLoadRequest.setUpdateState(1);
                        appLoadRequest.setAppId(refreshAppRequestEvent.appId);
                        appLoadRequest.setBranchSelected(true);
                        appLoadRequest.setNotCheckUpdate(false);
                        appLoadRequest.setBranch(refreshAppRequestEvent.appBranch);

                        AppRestarter appRestarter = appModule.getAppRestarter();
                        dialog.dismiss();

                        Intent intent = appRestarter.forceStart(TabBottomAppActivity.this, appLoadRequest);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(Utils.getLocalString(this, "noButton", R.string.noButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only clears the notification; the app keeps running as it is.
                        Utils.cancelNotification(TabBottomAppActivity.this, 982375102);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ChangeTab event) {
        // the event stays sticky until the window shows its tabs (rendering may wait on the
        // purchase setup)
        if (navigationPresenter == null) {
            return;
        }
        // for sticky event consumed
        EventBus.getDefault().removeStickyEvent(event);
        // onTabChanged decides whether to reset the current form or switch tabs.
        onTabChanged(event.tabId);
    }

    /**
     * The dialog gets only a weak reference to this activity. The work runs on the io scheduler
     * and the result arrives on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.OAuthRegistrationEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        WeakReference contextRef = new WeakReference<>(this);
        OAuthHelper.showOAuthDialog(contextRef, event.datasourceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // A null result removes the queued submission task with the event's record
                        // id; any other value restarts the offline submit service so it can retry.
                        if (integer == null) {
                            SubmitUtils.removeFormSubmissionTask(TabBottomAppActivity.this, event.submitTaskRecordId);
                        } else {
                            startOfflineSubmitService();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(TabBottomAppActivity.this, Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Consumes the sticky event and tells the presenter whether the current tab shows its first
     * form.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.FormStackChanged event) {
        EventBus.getDefault().removeStickyEvent(event);
        ActionBarPresenter actionBarPresenter = SnappiiApplication.getInstance().getAppModule().getActionBarPresenter();
        FormManager formManager = SnappiiApplication.getFormManager();
        String currentTab = formManager.getCurrentTab();
        boolean hasOneForm = formManager.isFirstFormForTab(currentTab);

        navigationPresenter.applyNavigation(this, actionBarPresenter, hasOneForm);
    }

    /**
     * Nothing is shown when there is no config or no purchase config. The dialog gets the
     * "monthly" and "yearly" entries of the map of plans the user does not own; a missing key
     * passes null.
     */
    private void showIapSubscriptionsDialog(String callerControlId) {
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            PurchaseConfig purchaseConfig = config.getPurchaseConfig();
            if (purchaseConfig != null) {
                Map<String, SkuDetails> skuDetails = purchaseHelper.subscriptionsNotOwnedUser(purchasesInfo, purchaseConfig);
                int primaryColor = config.getAppTheme().getNavBarColor();
                Config.OwnerInfo ownerInfo = config.getOwnerInfo();
                IapSubscriptionsDialogFragment idf = IapSubscriptionsDialogFragment.newInstance(ownerInfo != null ? ownerInfo.phone : null,
                        ownerInfo != null ? ownerInfo.email : null,
                        callerControlId,
                        primaryColor,
                        skuDetails.get("monthly"),
                        skuDetails.get("yearly"));
                idf.show(getFragmentManager(), IapSubscriptionsDialogFragment.TAG);
            }
        }
    }

    /**
     * Static, so it keeps no reference to the activity; it holds only the helper, the product and
     * the control that asked for the purchase.
     */
    private static class ItemPurchaseListener implements PurchaseHelper.OnIabPurchaseFinishedListener {
        private PurchaseHelper purchaseHelper;
        private final String productId;
        private String callerControlId;

        public ItemPurchaseListener(PurchaseHelper purchaseHelper, String productId, String callerControlId) {
            this.purchaseHelper = purchaseHelper;
            this.productId = productId;
            this.callerControlId = callerControlId;
        }

        /**
         * Only a successful purchase is handled. It is reported as user activity, sent to the
         * server and followed by a purchase info refresh; a failed result is ignored.
         */
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isSuccess()) {
                // The purchase time in milliseconds becomes a Date, and an empty string fills the
                // fifth argument.
                UserActivitySender.sendProductPurchased(callerControlId, info.getOrderId(), new Date(info.getPurchaseTime()), info.getSku(), "", info.getItemType());
                sendSubscriptionInfo(info);
                purchaseHelper.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
                    @Override
                    public void onSuccess(PurchasesInfo result) {
                        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                        if (purchaseConfig.isEnforceRegistration()) {
                            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                            if (userInfo.equals(UserLoginInfo.EMPTY_USER)) {
                                // nothing is done yet for a user who isn't logged in
                            }
                        }
                    }
                });
            }
        }

        /**
         * The app id and user id are sent as text along with the device and the store's purchase
         * token and SKU. The request runs on the io scheduler, and its result or error is only
         * logged.
         */
        private void sendSubscriptionInfo(Purchase purchase) {
            String appId = String.valueOf(SnappiiApplication.getInstance().getAppModule().getAppId());
            String userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());
            SendSubscriptionInfoCommand command = new SendSubscriptionInfoCommand.SendSubscriptionInfoCommandBuilder(appId, userId)
                    .setDeviceId(Utils.getDeviceId())
                    .setDeviceType(Utils.getDeviceType())
                    .setProductType(purchase.getItemType())
                    .setStorePurchaseId(purchase.getToken())
                    .setSnappiiProductId(purchase.getSku())
                    .build();
            SnappiiApiClient.getInstance().execute(command)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<SubscriptionInfoResponse>() {
                        @Override
                        public void call(SubscriptionInfoResponse response) {
                            Timber.i("sendSubscriptionInfo result = " + response.getData());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "on sendSubscriptionInfo");
                        }
                    });
        }
    }
}
