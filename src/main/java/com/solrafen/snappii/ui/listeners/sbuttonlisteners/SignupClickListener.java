/*
 * Shows a sign-up dialog built in code and registers the user through the shared requestor.
 * execute first checks that sign-up is enabled. It then stacks four fields in a vertical layout
 * and shows the dialog, replacing the positive button's listener after show so that a tap calls
 * signup instead of closing. signup validates locally and disables the button during the request.
 * It then either logs the user in and dismisses the dialog, or re-enables the button and shows a
 * message.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

/**
 * Opens the app's sign-up, when the app lets users sign up: e-mail, name, password and the
 * password again. The server registers the user, who is then logged in; the dialog stays open
 * while what was entered is wrong or refused.
 */
public class SignupClickListener implements Executor {
    private final Activity activity;

    public SignupClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        if (!LoginUtils.isSignUpEnabled()) {
            Toast.makeText(activity, Utils.getLocalString("signupDisabledMessage", "This app doesn't take sign-ups."), Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // field adds each EditText to the layout as it is called, so the order of these calls is
        // the order of the fields on screen.
        final EditText email = field(form, Utils.getLocalString("emailHint", "E-mail"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText name = field(form, Utils.getLocalString("nameHint", "Name"), InputType.TYPE_CLASS_TEXT);
        final EditText password = field(form, Utils.getLocalString("passwordHint", "Password"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText verifyPassword = field(form, Utils.getLocalString("verifyPasswordHint", "Password again"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // With null listeners, the negative button still dismisses the dialog, as AlertDialog does
        // for any button. The positive button's null listener is swapped below.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(Utils.getLocalString("signupTitle", "Sign up"))
                .setView(form)
                .setPositiveButton(Utils.getLocalString("signupButton", "Sign up"), null)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
        // set after show, so that the dialog stays open until the server registered the user
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // E-mail and name are trimmed, but the passwords are passed exactly as typed, so
                // leading or trailing spaces in a password count.
                signup(dialog, email.getText().toString().trim(), name.getText().toString().trim(),
                        password.getText().toString(), verifyPassword.getText().toString());
            }
        });
    }

    private EditText field(LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    private void signup(final AlertDialog dialog, String email, String name, final String password, String verifyPassword) {
        String error = LoginUtils.validateUserCredentials(email, name, password, verifyPassword);
        // validateUserCredentials returns an empty string when the input is acceptable, otherwise
        // the message to show. On an error the dialog stays open for the user to correct the
        // fields.
        if (!error.isEmpty()) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        final View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button is disabled while the request is pending, so a second tap can't send a second
        // sign-up.
        button.setEnabled(false);
        NewSnappiiRequestor.getSharedInstance().signup(email, name, password, new AsyncHandler<UserLoginInfo>() {
            @Override
            public void onSuccess(UserLoginInfo user) {
                // The password passed to loginUser is the one typed in the dialog, since the
                // answer from the server is given as the user object.
                LoginUtils.loginUser(user, password);
                dialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                // Re-enabling the button leaves the dialog usable for another try with the same or
                // changed fields.
                button.setEnabled(true);
                Toast.makeText(activity, Utils.getLocalString("signupErrorMessage", "The sign-up was refused."), Toast.LENGTH_LONG).show();
            }
        });
    }
}
