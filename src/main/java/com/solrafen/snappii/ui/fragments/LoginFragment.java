/*
 * Serves both as a dialog and as a fragment inside a window. onCreateView builds the e-mail field,
 * password field and button in a vertical layout, and titles the dialog only when one exists.
 * login checks the input locally with LoginUtils and disables the button while NewSnappiiRequestor
 * asks the server. On success it logs the user in with the typed password and then closes itself
 * the way it was shown. A failure re-enables the button so the user can try again.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

/**
 * The login form for a user who must log in: e-mail and password, checked by the app's server; the
 * user it answers with is logged in.
 */
public class LoginFragment extends DialogFragment {
    private EditText email;
    private EditText password;
    private Button login;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // shown in a window's container, the form has no dialog to title
        if (getDialog() != null) {
            getDialog().setTitle(Utils.getLocalString("loginTitle", "Log in"));
        }
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        email = new EditText(getActivity());
        email.setHint(Utils.getLocalString("emailHint", "E-mail"));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = new EditText(getActivity());
        password.setHint(Utils.getLocalString("passwordHint", "Password"));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        login = new Button(getActivity());
        login.setText(Utils.getLocalString("loginButton", "Log in"));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        form.addView(email);
        form.addView(password);
        form.addView(login);
        return form;
    }

    private void login() {
        // Only the e-mail is trimmed; the password is sent exactly as typed, spaces included.
        final String typedEmail = email.getText().toString().trim();
        final String typedPassword = password.getText().toString();
        String error = LoginUtils.validateUserCredentials(typedEmail, typedPassword);
        // validateUserCredentials gives an empty string for acceptable input, and otherwise a key
        // that getLocalString turns into the message shown.
        if (!error.isEmpty()) {
            Toast.makeText(getActivity(), Utils.getLocalString(error), Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled until the server answers, so repeated taps send no further requests; onError
        // enables it again.
        login.setEnabled(false);
        NewSnappiiRequestor.getSharedInstance().login(typedEmail, typedPassword, new AsyncHandler<UserLoginInfo>() {
            @Override
            public void onSuccess(UserLoginInfo user) {
                // typedPassword is final so this callback can hand it to loginUser together with
                // the user the server returned.
                LoginUtils.loginUser(user, typedPassword);
                // getShowsDialog tells the two placements apart; the dialog is dismissed allowing
                // state loss because the answer may arrive after the activity has saved its state.
                if (getShowsDialog()) {
                    dismissAllowingStateLoss();
                } else {
                    // shown in a window's container, the form leaves the back stack that it was added to
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(Exception e) {
                login.setEnabled(true);
                // Skips the toast when the fragment is no longer attached by the time the error
                // arrives.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), Utils.getLocalString("loginErrorMessage", "Wrong e-mail or password"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
