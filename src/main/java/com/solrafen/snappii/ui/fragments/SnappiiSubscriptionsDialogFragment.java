package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.snappii.project_database.R;
import com.solrafen.snappii.utils.Utils;

/**
 * Tells the user that a control needs the app's own subscription, which no one buys in the app:
 * a user contacts the app's owner, and the owner is asked to upgrade the app's subscription.
 */
public class SnappiiSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {
    public static final String TAG = SnappiiSubscriptionsDialogFragment.class.getSimpleName();

    private boolean appOwner;

    /**
     * @param appOwner whether the user is the app's owner
     */
    public static SnappiiSubscriptionsDialogFragment newInstance(String phone, String email, int primaryColor, boolean appOwner) {
        Bundle arguments = new Bundle();
        arguments.putString("phone", phone);
        arguments.putString("email", email);
        arguments.putInt("primaryColor", primaryColor);
        arguments.putBoolean("appOwner", appOwner);
        SnappiiSubscriptionsDialogFragment fragment = new SnappiiSubscriptionsDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initControlIdFromBundle(Bundle bundle) {
        super.initControlIdFromBundle(bundle);
        appOwner = bundle.getBoolean("appOwner");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // this subscription has no plans to choose in the app
        view.findViewById(R.id.sub_btn_ok).setVisibility(View.GONE);
    }

    @Override
    protected String getSubtitle() {
        return appOwner
                ? Utils.getLocalString("upgradeSubscriptionOwnerMessage", "Upgrade your app's subscription to make this available in your app")
                : super.getSubtitle();
    }
}
