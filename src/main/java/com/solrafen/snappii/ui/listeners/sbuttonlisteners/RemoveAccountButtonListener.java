/*
 * Lets a signed-in user delete their account. After a yes/no confirmation it asks the requestor to
 * remove the user and logs the result. It then logs out locally and re-renders the activity. A
 * user equal to the EMPTY_USER sentinel gets no dialog at all.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class RemoveAccountButtonListener implements Executor {

    TabBottomAppActivity activity;
    NewSnappiiRequestor requestor;

    public RemoveAccountButtonListener(TabBottomAppActivity activity,
            NewSnappiiRequestor requestor) {
        this.activity = activity;
        this.requestor = requestor;
    }

    @Override
    public void execute() {
        final UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        // This is an identity check against the EMPTY_USER sentinel, so only that exact instance
        // counts as signed out.
        if (currentUserInfo != UserLoginInfo.EMPTY_USER) {
            new AlertDialog.Builder(activity)
                    .setMessage(Utils.getLocalString("removeAccountConfirmationMessage", "Do you really want to remove your account?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        // remove
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // A failed remote removal is only logged; the local logout and
                            // re-render below run in either case.
                            try {
                                String removeResult = requestor.removeUser();
                                Timber.d("removeUser: "+ removeResult);
                            } catch (Exception e) {
                                Timber.e(e, "on REmoveUser");
                            }
                            // Logging out before renderApp lets the re-render see the signed-out
                            // state.
                            LoginUtils.logout();
                            activity.renderApp();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Choosing No only closes the dialog; the account is left as it was.
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
