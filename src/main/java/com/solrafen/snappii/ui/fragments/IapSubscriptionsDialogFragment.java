/*
 * Builds the subscription dialog for in-app plans. newInstance turns the store's monthly and
 * yearly SkuDetails into two parallel lists, SKUs and labels, kept in the arguments so they come
 * back when the fragment is recreated. initControlIdFromBundle reads them back with the calling
 * control's id, onViewCreated hides the OK button when no plan is left, and openSubscriptions
 * shows a picker whose item index selects the SKU. The chosen purchase goes out on the EventBus as
 * a sticky StartPurchaseEvent, so a subscriber that registers later still gets it.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.snappii.project_database.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the user that a control needs a subscription bought in the app, offers the store's plans
 * that the user doesn't own, and the app owner's phone and e-mail. Choosing a plan starts its
 * purchase for the control that asked.
 */
public class IapSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {
    public static final String TAG = IapSubscriptionsDialogFragment.class.getSimpleName();

    private String callerControlId;
    private ArrayList<String> planSkus;
    private ArrayList<String> planLabels;

    /**
     * A plan that the store doesn't offer is null and not shown.
     */
    public static IapSubscriptionsDialogFragment newInstance(String phone, String email, String callerControlId, int primaryColor,
                                                             SkuDetails monthly, SkuDetails yearly) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Monthly comes first. When both plans are offered, item 0 is monthly and item 1 yearly;
        // with only yearly it becomes item 0, and the two lists stay aligned either way.
        for (SkuDetails plan : new SkuDetails[]{monthly, yearly}) {
            if (plan != null) {
                skus.add(plan.getSku());
                // The label shown in the picker is the title and the price joined by one space.
                labels.add(plan.getTitle() + " " + plan.getPrice());
            }
        }
        Bundle arguments = new Bundle();
        arguments.putString("phone", phone);
        arguments.putString("email", email);
        arguments.putString("callerControlId", callerControlId);
        arguments.putInt("primaryColor", primaryColor);
        arguments.putStringArrayList("planSkus", skus);
        arguments.putStringArrayList("planLabels", labels);
        IapSubscriptionsDialogFragment fragment = new IapSubscriptionsDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initControlIdFromBundle(Bundle bundle) {
        super.initControlIdFromBundle(bundle);
        callerControlId = bundle.getString("callerControlId");
        planSkus = bundle.getStringArrayList("planSkus");
        planLabels = bundle.getStringArrayList("planLabels");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (planSkus.isEmpty()) {
            view.findViewById(R.id.sub_btn_ok).setVisibility(View.GONE);
        }
    }

    @Override
    protected void openSubscriptions() {
        new AlertDialog.Builder(getActivity())
                .setItems(planLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes planSkus in the same order as planLabels; "subs" is the
                        // store's purchase type for subscriptions.
                        EventBus.getDefault().postSticky(new BusMessages.StartPurchaseEvent(planSkus.get(which), "subs", callerControlId));
                        dismiss();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }
}
