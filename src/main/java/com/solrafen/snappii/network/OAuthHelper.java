/*
 * Decides whether a data source needs the user to sign in through an external web page, and runs
 * that sign-in. A data source qualifies when the app config lists it as a web service whose OAuth
 * mode is not "none"; checkOAuthStatus then asks the server whether this user and device still
 * need to authorize it. The sign-in fetches an authentication URL from the server, opens it in a
 * full-screen WebView dialog, and reports through an AsyncHandler once the page reaches the
 * success or failure callback or the user cancels. Two entry points wrap this: an AsyncTask
 * version with a progress dialog, and an RxJava Single version that emits the data source id, or
 * null when the dialog is closed.
 */
package com.solrafen.snappii.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.commands.VerifyOAuthCommand;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.VerifyOAuthResponse;
import com.solrafen.snappii.network.transferobjects.StartOAuthResponse;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Single;
import rx.SingleEmitter;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OAuthHelper {

    /**
     * Signals that the user cancelled the dialog, so the Single path can tell a cancel from a real
     * failure and finish with null instead of an error.
     */
    private static class ClosedOAuthDialogException extends RuntimeException {
        ClosedOAuthDialogException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * For a form, actions are checked in list order and the id of the first qualifying data source
     * action is returned, so a later qualifying action is not reported. An advanced control is
     * checked by its own data source id; any other control type, or no qualifying source, gives
     * null.
     */
    public static Integer getOAuthDatasourceId(Control control) {
        if (control instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) control;
            List<FormAction> actions = formControl.getActions();
            for (FormAction action : actions) {
                if (action.isDataSourceAction()) {
                    int dataSourceId = action.getDataSourceId();
                    if (needRegistrationOAuth(dataSourceId)) {
                        return dataSourceId;
                    }
                }
            }
        } else if (control instanceof AdvancedControl) {
            AdvancedControl advancedControl = (AdvancedControl) control;
            int dataSourceId = advancedControl.getDataSourceId();
            if (needRegistrationOAuth(dataSourceId)) {
                return dataSourceId;
            }
        }
        return null;
    }

    /**
     * Config lookup only, no network. A missing data source, a type other than web service, or
     * mode "none" give false; a null mode is not equal to "none", so it counts as needing OAuth.
     */
    private static boolean needRegistrationOAuth(int datasourceId) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        return (dataSource != null && DataSource.Type.WEB_SERVICE.equals(dataSource.getType()) &&
                !"none".equals(dataSource.getWebSettings().getoAuthMode()));
    }

    /**
     * Reports to handler on the UI thread. The context must be an Activity, because it is cast to
     * one to show the progress dialog.
     */
    public static void startOAuth(final NewSnappiiRequestor requestor, final Integer datasourceId, final Integer consumerId,
                        final Context context, final AsyncHandler<String> handler) {
        new AsyncTask<Void, Void, StartOAuthResponse>() {

            FullScreenProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = FullScreenProgressDialog.show((Activity) context);
            }

            @Override
            protected StartOAuthResponse doInBackground(Void... params) {
                StartOAuthResponse response = null;
                try {
                    // Any exception here leaves response null, which onPostExecute reports as the
                    // generic unknown-error message, so the handler never sees the original cause.
                    response = requestor.startOAuth(datasourceId, consumerId);
                } catch (Exception e) {
                }
                return response;
            }

            @Override
            protected void onPostExecute(StartOAuthResponse response) {
                super.onPostExecute(response);
                progressDialog.dismiss();
                // A response without an authentication URL is handled like a failed call, since
                // there would be no page to open.
                if (response == null || StringUtils.isEmpty(response.getAuthenticationUrl())) {
                    handler.onError(new RuntimeException(Utils.getLocalString(
                            "OAuthUnknownErrorMsg", "Unknown error")));
                } else {
                    showOAuthDialog(response, context, handler);
                }
            }
        }.execute();
    }

    /**
     * Emits datasourceId straight away when checkOAuthStatus says no authorization is needed;
     * otherwise emits the dialog result, null on cancel. No scheduler is set for the status check,
     * so its network call runs on the subscribing thread.
     */
    public static Single<Integer> startOAuth(final Integer datasourceId, Context context) {
        // Holds the context weakly so the returned Single does not keep the screen reachable while
        // it waits.
        final WeakReference contextRef = new WeakReference<>(context);
        return Single.create(new Single.OnSubscribe<Boolean>() {
            @Override
            public void call(final SingleSubscriber<? super Boolean> subscriber) {
                try {
                    boolean needRegistrationOAuth = checkOAuthStatus(datasourceId);
                    subscriber.onSuccess(needRegistrationOAuth);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).flatMap(new Func1<Boolean, Single<Integer>>() {
            @Override
            public Single<Integer> call(Boolean needRegistrationOAuth) {
                if (!needRegistrationOAuth) {
                    return Single.just(datasourceId);
                } else {
                    return showOAuthDialog(contextRef, datasourceId);
                }
            }
        });
    }

    /**
     * Fetches the authentication URL on an io thread, shows the dialog on the main thread where
     * Android views must be built, and delivers the outcome on io. Success emits datasourceId and
     * a cancel emits null.
     */
    public static Single<Integer> showOAuthDialog(final WeakReference<Context> contextRef, final Integer datasourceId) {
        return Single.create(new Single.OnSubscribe<StartOAuthResponse>() {
            @Override
            public void call(final SingleSubscriber<? super StartOAuthResponse> subscriber) {
                try {
                    StartOAuthResponse oAuthResponse = getStartOAuthResponse(datasourceId);
                    subscriber.onSuccess(oAuthResponse);
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).flatMap(new Func1<StartOAuthResponse, Single<? extends Integer>>() {
            @Override
            public Single<? extends Integer> call(final StartOAuthResponse oAuthResponse) {
                return Single.fromEmitter(new Action1<SingleEmitter<Integer>>() {
                    @Override
                    public void call(final SingleEmitter<Integer> emitter) {
                        showOAuthDialog(oAuthResponse, contextRef.get(), new AsyncHandler<String>() {
                            @Override
                            public void onSuccess(String result) {
                                emitter.onSuccess(datasourceId);
                            }

                            @Override
                            public void onError(Exception ex) {
                                // A cancel completes the Single with null so callers can tell a
                                // closed dialog from a failed sign-in.
                                if (ex instanceof ClosedOAuthDialogException) {
                                    emitter.onSuccess(null);
                                } else {
                                    emitter.onError(ex);
                                }
                            }
                        });
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    /**
     * Returns true when the user still has to authorize. The config decides first; only for a
     * qualifying source is the verify command sent, blocking, with the processor URL, device id
     * and user id. A null or false data field both give false.
     */
    public static boolean checkOAuthStatus(final Integer datasourceId) throws SnappiiClientException {
        boolean needRegistrationOAuth = false;
        if (needRegistrationOAuth(datasourceId)) {
            String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
            VerifyOAuthCommand verifyCommand = new VerifyOAuthCommand.Builder(processorUrl)
                    .setDataSourceId(datasourceId)
                    .setDeviceId(Utils.getDeviceId())
                    .setUserId(SnappiiApplication.getInstance().getUserInfo().getID())
                    .build();
            VerifyOAuthResponse response = SnappiiApiClient.getInstance().executeSync(verifyCommand);
            needRegistrationOAuth = Boolean.TRUE.equals(response.getData());
        }
        return needRegistrationOAuth;
    }

    /**
     * Passes no consumer id. A null or empty authentication URL becomes the generic unknown-error
     * exception, so no dialog opens without a page.
     */
    private static StartOAuthResponse getStartOAuthResponse(Integer datasourceId) throws RuntimeException, IOException {
        StartOAuthResponse oAuthResponse = NewSnappiiRequestor.getSharedInstance().startOAuth(datasourceId, null);
        if (StringUtils.isEmpty(oAuthResponse.getAuthenticationUrl())) {
            throw new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"));
        } else {
            return oAuthResponse;
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private static void showOAuthDialog(final StartOAuthResponse oauthResponse, Context context, final AsyncHandler<String> handler) {
        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(com.snappii.project_database.R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView wv = (WebView) oAuthDialog.findViewById(com.snappii.project_database.R.id.oauth_web_view);
        WebSettings settings = wv.getSettings();
        // JavaScript is on for the provider's login page, while form data, passwords and the cache
        // are not kept by the WebView.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Clears cookies before loading, so the login page does not reuse a session left by an
        // earlier sign-in.
        removeCookies();

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the last path segment is compared, and getPath excludes the query. For path
                // /auth/callback/done, lastSegment is done; an empty path or one ending in / gives
                // an empty string, matching neither callback.
                String lastSegment = null;
                try {
                    URL parsedURL = new URL(url);
                    String path = parsedURL.getPath();
                    lastSegment = path.substring(path.lastIndexOf('/') + 1);
                } catch (MalformedURLException e) {
                    oAuthDialog.dismiss();
                    handler.onError(e);
                    return;
                }

                // Callback names come from string resources; any page matching neither, such as
                // the provider's own login steps, leaves the dialog open.
                String successUrl = view.getContext().getString(com.snappii.project_database.R.string.oauthCallbackSuccessUrl);
                String failureUrl = view.getContext().getString(com.snappii.project_database.R.string.oauthCallbackFailureUrl);

                if (successUrl.equals(lastSegment)) {
                    oAuthDialog.dismiss();
                    // The user carried in the start response is logged in before handler runs; a
                    // null user skips login.
                    UserLoginInfo user = oauthResponse.getUser();
                    if (user != null) {
                        LoginUtils.loginUser(user, null);
                    }
                    handler.onSuccess(url);

                } else if (failureUrl.equals(lastSegment)) {
                    oAuthDialog.dismiss();
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }
            }
        });

        oAuthDialog.setCancelable(true);
        // Cancelling, for example with the back button, reports ClosedOAuthDialogException, which
        // the Single path turns into a null result.
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                handler.onError(new ClosedOAuthDialogException(Utils.getLocalString(
                        "OAuthVerificationErrorMsg", "Verification of credentials failed")));
            }
        });
        // Loading waits for onShow, so no page is requested before the dialog is visible.
        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                wv.loadUrl(oauthResponse.getAuthenticationUrl());
            }
        });

        oAuthDialog.show();
    }

    @SuppressWarnings("deprecation")
    private static void removeCookies() {
        final CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookie();
            } else {
                cookieManager.removeAllCookies(null);
            }
        }
    }

}
