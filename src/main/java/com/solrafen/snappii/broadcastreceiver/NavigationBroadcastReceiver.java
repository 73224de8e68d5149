/*
 * Turns a navigation broadcast into a new FormFragment that replaces whatever is in the given
 * container, under the tag mainFragment. The intent extras are copied into the fragment's
 * arguments under new keys, and the activity is held weakly. A sticky FormStackChanged event is
 * posted before the transaction so subscribers learn of the change. The replace is not added to
 * the back stack.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.snappii.project_database.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class NavigationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Weak so a registered receiver does not keep a destroyed Activity alive; a cleared reference
     * makes the broadcast a no-op.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public NavigationBroadcastReceiver(Activity fragmentActivity) {
        fragmentActivityRef = new WeakReference<>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int containerId = intent.getIntExtra("containerId", 0);
        // A missing or zero containerId means there is no target view, so the broadcast is
        // ignored.
        if (containerId != 0) {
            String controlId = intent.getStringExtra("controlId");
            int navigationDirection = intent.getIntExtra("navigationDirection", 0);
            FormManager.NavigationAction navigationActionFrom = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_from");
            FormManager.NavigationAction navigationActionTo = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_to");
            Fragment fragment = new FormFragment();
            Bundle args = new Bundle();
            // Extras are renamed for FormFragment: navigation_action_from becomes action_from and
            // navigation_action_to becomes action_to.
            args.putString("controlId", controlId);
            args.putSerializable("action_from", navigationActionFrom);
            args.putSerializable("action_to", navigationActionTo);
            args.putInt("navigationDirection", navigationDirection);

            if (intent.hasExtra("resultValue")) {
                SFormValue formResult = (SFormValue) intent.getSerializableExtra("resultValue");
                args.putSerializable("formResult", formResult);

                // Returned start extras are passed along only with a result value; without
                // resultValue they are dropped.
                if (intent.hasExtra("return_start_extras")) {
                    Bundle callArgs = intent.getBundleExtra("return_start_extras");
                    args.putBundle("returned_start_arguments", callArgs);
                }
            }

            if (intent.hasExtra("start_extras")) {
                Bundle startArgs = intent.getBundleExtra("start_extras");
                args.putBundle("start_arguments", startArgs);
            }

            fragment.setArguments(args);

            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if (!fragmentActivity.isFinishing()) {

                    // Posted before the transaction, so the event goes out even if the replace
                    // later fails.
                    EventBus.getDefault().postSticky(new BusMessages.FormStackChanged());

                    try {
                        FragmentManager fragmentManager = fragmentActivityRef.get().getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // -1 slides in from the left; 1, 0 and any other value slide in from the
                        // right.
                        switch (navigationDirection) {
                            case -1:
                                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                                break;
                            case 1:
                                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                                break;
                            case 0:
                            default:
                                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                                break;
                        }
                        fragmentTransaction.replace(containerId, fragment, "mainFragment");
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }
        }
    }
}
