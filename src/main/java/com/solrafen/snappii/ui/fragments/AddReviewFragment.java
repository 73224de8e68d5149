/*
 * Dialog for rating a business and writing a review, then sending it with
 * NewSnappiiRequestor.addReview. The call returns the raw response, which JsonResponseParser
 * checks, so the outcome is known inside the click handler rather than through an async callback.
 * The request sends the logged-in user's id, the rating, the text, the business name and the
 * coordinates of its first address. setRequestor, setBusiness and setCallback must all be called
 * before the user taps the add button, because onClick uses each without a null check.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddReviewFragment extends DialogFragment implements View.OnClickListener {
    
    private NewSnappiiRequestor requestor;
    private EditText reviewText;
    private RatingBar ratingBar;
    /**
     * Must have at least one address; only the first one's latitude and longitude are sent.
     */
    private Business business;
    private Button addReviewButton;
    /**
     * Run after the server confirms the review and before the dialog is dismissed.
     */
    private Runnable callback;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_review_layout, container, false);
        ratingBar = (RatingBar) view.findViewById(R.id.review_rating);
        reviewText = (EditText) view.findViewById(R.id.review_text);
        // This is the only button; the dialog is closed by back press or an outside tap, and only
        // while it is not locked.
        addReviewButton = (Button)view.findViewById(R.id.review_add_button);

        TextView writeReviewLabel = (TextView)view.findViewById(R.id.review_write_review_label);
        TextView rateLabel = (TextView)view.findViewById(R.id.review_rate_label);

        getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add a Review"));
        rateLabel.setText(Utils.getLocalString("addRateHeader", "Rate"));
        writeReviewLabel.setText(Utils.getLocalString("writeReviewHeader", "Write a review"));
        addReviewButton.setText(Utils.getLocalString("addReviewButton", "Add Review"));

        addReviewButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Utils.hideKeyboard(reviewText.getContext(), reviewText);
        // The dialog is locked first, so every exit path below must unlock it, except the success
        // path, which dismisses instead.
        setFreeze(true);
        // Empty or whitespace-only text is rejected with a short toast; the rating alone is not
        // enough.
        if (StringUtils.isBlank(reviewText.getText())) {
            Toast.makeText(getActivity(), Utils.getLocalString("saveReviewErrorTitle", "Save Review Error"), Toast.LENGTH_SHORT).show();
            setFreeze(false);
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
            setFreeze(false);
            return;
        }
        try {
            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
            // With an empty address list, get(0) throws; the catch below then shows the error
            // toast and unlocks the dialog.
            Address businessAddress = business.getAddresses().get(0);
            // The call returns its response string directly, so this handler waits for it to come
            // back; the rating is sent as the RatingBar's float value, for example 3.5.
            String result = requestor.addReview(userInfo.getId(), ratingBar.getRating(), reviewText.getText().toString(), business.getName(), businessAddress.getLatitude(), businessAddress.getLongitude());
            // A response that isAddReviewSuccess rejects keeps the dialog open and unlocked, so
            // the user can edit and try again.
            if (!JsonResponseParser.isAddReviewSuccess(result)) {
                Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
                setFreeze(false);
            } else {
                // The callback runs before dismiss, while the fragment is still attached.
                callback.run();
                dismiss();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
            setFreeze(false);
        }
    }


    /**
     * Disabling cancel along with the controls stops the dialog from being closed while the
     * request is in progress.
     */
    private void setFreeze(boolean freeze) {
        setEnabled(!freeze);
        setCancelable(!freeze);
    }

    /**
     * Covers the review text, the rating bar and the add button; the two labels stay as they are.
     */
    public void setEnabled(boolean isEnabled) {
        reviewText.setEnabled(isEnabled);
        ratingBar.setEnabled(isEnabled);
        addReviewButton.setEnabled(isEnabled);
    }

}
