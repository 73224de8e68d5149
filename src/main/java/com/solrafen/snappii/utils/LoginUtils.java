/*
 * Handles signed-in user state and the forms around it. It stores the user after login, confirms
 * and performs logout, checks whether sign-up is allowed, validates credential input, and copies
 * user info to and from SharedPreferences. loginUser and logout both update the application's
 * current user and the credentials provider, then post a sticky UserInfoChanged event, so
 * subscribers that register later still receive the latest state. The validation methods return an
 * empty string when the input passes, or otherwise the localized message for the first check that
 * failed.
 */
package com.solrafen.snappii.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.LogoutListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.ILogoutCommand;
import com.solrafen.snappii.network.commands.LogoutCommand;
import com.solrafen.snappii.network.commands.LogoutOAuthCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public final class LoginUtils {

    public static void loginUser(final UserLoginInfo loginInfo, final String password) {
        // The in-memory user is set before it is stored and before the event is posted, so a
        // subscriber that reads the application's user when the event arrives sees the new one.
        SnappiiApplication.getInstance().setUserInfo(loginInfo);
        UserCredentialsProvider userCredentialsProvider = SnappiiApplication.getInstance().getAppModule().getUserCredentialsProvider();
        userCredentialsProvider.storeUserInfo(loginInfo);
        EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(loginInfo));
    }

    public static void logoutConfirmation(Context context) {
        logoutConfirmation(context, null);
    }

    public static void logoutConfirmation(Context context, final LogoutListener listener) {

        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        AlertDialog dlg = new AlertDialog.Builder(context)
                .setMessage(Utils.getLocalString("logoutConfirmationMessage", "Are you sure you want to logout?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(Utils.getLocalString("okButton", "okButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Local sign-out inside logout finishes before the listener is called, so
                        // the listener already sees no current user.
                        logout();
                        if (listener != null) {
                            listener.onLogout();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        dlg.show();
    }

    @SuppressWarnings("WeakerAccess")
    public static class LogoutParams {
        public String mode;
        public int consumerId;
    }

    /**
     * Performing 'general' user logout
     */
    public static void logout() {
        LogoutParams params = new LogoutParams();
        params.mode = "General";
        logout(params);
    }

    public static void logout(LogoutParams params) {
        SnappiiApplication application = SnappiiApplication.getInstance();
        UserLoginInfo userInfo = application.getUserInfo();
        // With no current user the method does nothing, not even a server call.
        if (userInfo != null) {
            Config config = SnappiiApplication.getConfig();
            ILogoutCommand logoutCommand = null;
            // mode must not be null, because a switch on a null String throws
            // NullPointerException. Any value other than "OAuth" builds the general command.
            switch (params.mode) {
                case "OAuth":
                    logoutCommand = new LogoutOAuthCommand.Builder<>()
                            .setUserId(userInfo.getID())
                            .setConsumerId(Integer.toString(params.consumerId))
                            .setDeviceId(Utils.getDeviceId()).build();
                    break;

                case "General":
                default:
                    logoutCommand = new LogoutCommand.Builder<>()
                            .setAppId(config.getAppId())
                            .setDeviceId(Utils.getDeviceId())
                            .setPlatform(2)
                            .setUserId(userInfo.getUserGuid())
                            .build();
                    break;
            }

            if (logoutCommand != null) {
                NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
                try {
                    // The request runs asynchronously, and its result or error is only logged.
                    // Local sign-out below therefore goes ahead whatever the server answers.
                    requestor.doLogout(logoutCommand, new AsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Timber.d(result);
                        }

                        @Override
                        public void onError(Exception e) {
                            Timber.d(e.getMessage());
                        }
                    });
                } catch (IOException e) {
                    Timber.d(e.getMessage());
                }
            }
            // This step runs right after the request is started, even when doLogout threw
            // IOException. It clears the user in memory, then the stored credentials, then posts
            // EMPTY_USER as the sticky state.
            application.setUserInfo(null);
            UserCredentialsProvider userCredentialsProvider = application.getAppModule().getUserCredentialsProvider();
            userCredentialsProvider.clear();
            EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        }
    }

    public static boolean isSignUpEnabled() {
        boolean enabled = false;

        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            String[] types = config.getRegistrationTypes();
            if (types != null) {
                // Sign-up is enabled only by an exact lowercase "general" entry. A missing config
                // or a missing type list leaves it disabled.
                enabled = Arrays.asList(types).contains("general");
            }
        }

        return enabled;
    }

    public static String validateUserCredentials(String email, String username, String password, String verifyPassword) {
        String validationMessage;

        // The mismatch check comes first, so it takes priority over every other problem. password
        // must not be null here.
        if (!password.equals(verifyPassword)) {
            validationMessage = Utils.getLocalString("verifyPasswordMessage", "Your new password is not equal verification password.");
        } else {
            validationMessage = validateUserCredentials(email, username, password);
        }

        return validationMessage;
    }

    public static String validateUserCredentials(String email, String username, String password) {
        String validationMessage = "";

        validationMessage = validateUserEmail(email);

        if (validationMessage.isEmpty()) {
            // The checks run in this order: email, then a non-blank username, then a non-blank
            // password, then a password length of at least 8.
            if (0 == username.trim().length()) {
                validationMessage = Utils.getLocalString("userNeededMessage");
            } else {
                validationMessage = validatePasswordEntered(password);
                // Length is counted after trimming, so "  abc1234  " has 7 characters and fails,
                // while "abcd1234" passes.
                if (validationMessage.isEmpty() && password.trim().length() < 8) {
                    validationMessage = Utils.getLocalString("passwordLengthMessage");
                }
            }
        }

        return validationMessage;
    }

    public static String validateUserCredentials(String email, String password) {
        // Login-form variant: it checks only the email and that a password was entered, with no
        // username or length rule.
        String message = validateUserEmail(email);
        if (message.isEmpty()) {
            message = validatePasswordEntered(password);
        }
        return message;
    }

    public static String validateUserEmail(String email) {
        String validationMessage = "";
        // The whole string must match Android's EMAIL_ADDRESS pattern, and email must not be null.
        boolean emailIsValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        if (!emailIsValid) {
            validationMessage = Utils.getLocalString("emailAddressNeededMessage");
        }

        return validationMessage;
    }

    public static String validatePasswordEntered(String password) {
        String validationMessage = "";

        // A password made only of whitespace counts as empty.
        if (0 == password.trim().length()) {
            validationMessage = Utils.getLocalString("passwordNeededMessage");
        }

        return validationMessage;
    }

    public static boolean hasSpaces(String password) {
        // Finds whitespace anywhere in the string, including tabs and line breaks. For example,
        // "pass word" returns true.
        Pattern pattern = Pattern.compile("\\s");
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    public static UserLoginInfo loginInfoFromPreferences(SharedPreferences userPreferences) {
        UserLoginInfo userInfo = new UserLoginInfo();
        userInfo.setEmail(userPreferences.getString("useremail", ""));
        // Missing keys fall back to their defaults, and a missing id becomes -1.
        userInfo.setId(userPreferences.getInt("userid", -1));
        userInfo.setName(userPreferences.getString("username", ""));
        userInfo.setMemberId(userPreferences.getString("memberid", ""));
        userInfo.setUserGuid(userPreferences.getString("userguid", ""));
        userInfo.setUserType(userPreferences.getString("usertype", ""));
        userInfo.setCompanyId(userPreferences.getString("companyId", ""));
        userInfo.setCompany(userPreferences.getString("company", ""));
        userInfo.setExternalSystemUser(userPreferences.getBoolean("externalSystemUser", false));
        // A stored id of zero or below, including a missing one, returns the shared EMPTY_USER
        // instead of a partly filled object.
        if (userInfo.getID() <= 0) {
            userInfo = UserLoginInfo.EMPTY_USER;
        }
        return userInfo;
    }

    public static void storeUserInfoToPreferences(final SharedPreferences userInfoPreferences, final UserLoginInfo loginInfo, final String password) {
        SharedPreferences.Editor editor = userInfoPreferences.edit();
        editor.putString("username", loginInfo.getName());
        // These keys must match the ones read in loginInfoFromPreferences, or the stored user will
        // not load back.
        editor.putInt("userid", loginInfo.getId());
        editor.putString("useremail", loginInfo.getEmail());
        // the password is never kept on the device
        editor.remove("userpass");
        editor.putString("memberid", loginInfo.getMemberId());
        editor.putString("userguid", loginInfo.getUserGuid());
        editor.putString("usertype", loginInfo.getUserType());
        editor.putString("companyId", loginInfo.getCompanyId());
        editor.putString("company", loginInfo.getCompany());
        editor.putBoolean("externalSystemUser", loginInfo.isExternalSystemUser());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

}
