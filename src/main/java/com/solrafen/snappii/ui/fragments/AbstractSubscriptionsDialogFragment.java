/*
 * Shows a dialog telling the user a feature needs a subscription, with buttons to dial or email a
 * contact, an "individual plans" button and a dismiss button. The contact phone, email and accent
 * colour come from the fragment arguments, which onViewCreated loads first so that the buttons can
 * be coloured and shown or hidden. Subclasses can replace the title and subtitle text and give
 * openSubscriptions its behaviour. One click listener, this fragment, routes every button by view
 * id.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.ui.drawable.SGradientDrawable;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public abstract class AbstractSubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener {
    
    /**
     * Null when the "phone" argument is absent, which hides the call button and makes call() do
     * nothing.
     */
    private String phone;
    private String email;
    /**
     * Accent colour used for the button text and the rounded phone and email backgrounds; it is 0
     * when the arguments lack "primaryColor", since Bundle.getInt falls back to 0.
     */
    private int primaryColor;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog title bar, so the title is shown by the layout's own
        // sub_title view.
        setStyle(STYLE_NO_TITLE, R.style.CustomTheme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_dialog_company, container);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before anything below, because phone, email and primaryColor are read right
        // after; it requires getArguments() to be non-null.
        initControlIdFromBundle(this.getArguments());
        
        String title = getTitle();
        String subtitle = getSubtitle();
        String phoneText = Utils.getLocalString("inAppPurchaseCallButton", "Call");
        String emailText = Utils.getLocalString("inAppPurchaseEmailButton", "Email");
        String okText = Utils.getLocalString("inAppPurchaseOkButton", "No thanks");
        String btnText = Utils.getLocalString("inAppPurchaseIndividualButton", "Individual plans");
        
        ((TextView) view.findViewById(R.id.sub_title)).setText(title);
        ((TextView) view.findViewById(R.id.sub_description)).setText(subtitle);
        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.sub_btn_cancel);
        cancelButton.setText(okText);
        cancelButton.setTextColor(primaryColor);
        cancelButton.setOnClickListener(this);
        AppCompatButton button = (AppCompatButton) view.findViewById(R.id.sub_btn_ok);
        button.setText(btnText);
        button.setSupportAllCaps(true);
        button.setMaxLines(5);
        button.setTextColor(primaryColor);
        button.setOnClickListener(this);
        
        // One state-list background is built here and copied per button below.
        Drawable drawable = createDrawable(primaryColor);
        AppCompatButton phoneButton = ((AppCompatButton) view.findViewById(R.id.sub_btn_phone));
        if (phone != null) {
            phoneButton.setText(phoneText);
            // newDrawable() gives each button its own Drawable instance, since a single Drawable
            // can only track the state and callback of one view.
            phoneButton.setBackground(drawable.getConstantState().newDrawable());
            phoneButton.setOnClickListener(this);
        } else {
            // With no phone the button is GONE, not just hidden, so it takes no space in the
            // layout.
            phoneButton.setVisibility(View.GONE);
        }
        
        AppCompatButton emailButton = ((AppCompatButton) view.findViewById(R.id.sub_btn_email));
        if (email != null) {
            emailButton.setText(emailText);
            emailButton.setBackground(drawable.getConstantState().newDrawable());
            emailButton.setOnClickListener(this);
        } else {
            emailButton.setVisibility(View.GONE);
        }
    }

    protected String getTitle() {
        return Utils.getLocalString("availableForSubscribersOnly", "This functionality is available for subscribers only");
    }

    protected String getSubtitle() {
        return Utils.getLocalString("inAppPurchaseSubtitleCompany", "Please contact sales at +1 555 010 0000 or email sales@vendor.example");
    }

    /**
     * Protected so subclasses can read extra arguments; an override that skips this super call
     * leaves phone, email and primaryColor unset.
     */
    protected void initControlIdFromBundle(Bundle bundle) {
        phone = bundle.getString("phone");
        email = bundle.getString("email");
        primaryColor = bundle.getInt("primaryColor");
    }

    /**
     * Every button is routed here by view id; an id not listed falls into default and is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sub_btn_phone:
                call(phone);
                break;
            case R.id.sub_btn_email:
                sendEmail(email);
                break;
            case R.id.sub_btn_ok:
                openSubscriptions();
                break;
            case R.id.sub_btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Empty hook for the "Individual plans" button; subclasses supply the behaviour, and the
     * dialog stays open unless they dismiss it.
     */
    protected void openSubscriptions() {
    }

    private void call(String phone) {
        if (phone != null) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            // resolveActivity returns null when no installed app handles the intent; checking it
            // first avoids the exception startActivity would throw in that case.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivity(Intent.createChooser(intent, "Call"));
            } else {
                Timber.e("No applications to make a call found on device");
                Toast.makeText(getActivity(), "No applications to make a call found on device", Toast.LENGTH_LONG).show();
            }
            // The dialog closes whether or not a dialer was found.
            dismiss();
        }
    }

    private void sendEmail(String email) {
        if (email != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL expects a String array of recipients, even for a single address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.setType("text/plain");
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                // If no app can send the intent, nothing is started and no message is shown; the
                // dialog still closes below.
                getActivity().startActivity(Intent.createChooser(intent, "Send Email"));
            }
            dismiss();
        }
    }

    protected static Drawable createDrawable(int color) {
        SGradientDrawable drawable = new SGradientDrawable();
        drawable.setColor(color);
        drawable.setRoundSides(true);
        
        // The pressed look uses ColorUtils.adjustAlpha on the same colour with factor 0.5f.
        int pressedStateColor = ColorUtils.adjustAlpha(color, 0.5f);
        SGradientDrawable pressedDrawable = new SGradientDrawable();
        pressedDrawable.setColor(pressedStateColor);
        pressedDrawable.setRoundSides(true);
        StateListDrawable backgroundDrawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the pressed entry must be added
        // before WILD_CARD; added the other way round, the wildcard would match every state and
        // hide the pressed look.
        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        backgroundDrawable.addState(StateSet.WILD_CARD, drawable);
        return backgroundDrawable;
    }
}
