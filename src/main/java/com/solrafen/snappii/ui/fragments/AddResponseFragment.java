/*
 * Dialog that collects the text of a reply to one community question and sends it through
 * NewSnappiiRequestor.addResponse together with the question id. It reuses the add_question
 * layout, with only the title changed. A tap on OK locks the dialog, then either unlocks it after
 * a blank entry, no connection or a failure, or shows a toast, runs the optional callback and
 * dismisses. setRequestor and setQuestionId should be called before showing it.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddResponseFragment extends DialogFragment implements View.OnClickListener {
    private NewSnappiiRequestor requestor;
    /**
     * Id of the question being answered; it stays 0 if setQuestionId is never called, and it is
     * sent as given.
     */
    private int questionId;
    /**
     * Optional; run after a successful add, before the dialog is dismissed.
     */
    private Runnable callback;
    private EditText editText;
    private Button buttonYes;
    private Button buttonNo;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The question layout is shared with AddQuestionFragment, so the view ids question, btnYes
        // and btnNo must stay the same in both.
        final View v = inflater.inflate(R.layout.add_question, container, false);
        editText = (EditText) v.findViewById(R.id.question);

        buttonYes = (Button)v.findViewById(R.id.btnYes);
        buttonNo = (Button)v.findViewById(R.id.btnNo);

        // getDialog() is non-null only while the fragment is shown as a dialog.
        getDialog().setTitle(Utils.getLocalString("addResponseTitle", "Response"));

        buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
        buttonYes.setText(Utils.getLocalString("okButton", "OK"));

        buttonYes.setOnClickListener(this);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddResponseFragment.this.dismiss();
            }
        });
        return v;
    }

    @Override
    public void onClick(View view) {
        Utils.hideKeyboard(editText.getContext(), editText);
        // The lock is applied before the checks, so each early exit below must release it; the
        // blank path does that inside showErrorAddResponse.
        setFreeze(true);
        // Whitespace-only text counts as blank, so "  " shows the error toast without a request.
        if (StringUtils.isBlank(editText.getText())) {
            showErrorAddResponse();
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
            setFreeze(false);
            return;
        }

        try {
            // The request finishes asynchronously; until onSuccess or onError runs, the controls
            // stay disabled and the dialog cannot be cancelled.
            requestor.addResponse(questionId, editText.getText().toString(), new BaseAsyncHandler<CommunityResponse>() {
                @Override
                public void onSuccess(CommunityResponse obj) {
                    // The response may arrive after the fragment has left its activity, so the
                    // toast is skipped when getActivity() is null.
                    Activity activity = AddResponseFragment.this.getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, "Response added", Toast.LENGTH_LONG).show();
                    }
                    // Unlike AddQuestionFragment, the callback runs before dismiss, while the
                    // dialog is still attached.
                    if (callback != null) {
                        callback.run();
                    }
                    AddResponseFragment.this.dismiss();
                }

                @Override
                public void onError(Exception e) {
                    showErrorAddResponse();
                }
            });
        } catch (Exception e) {
            showErrorAddResponse();
        }
    }

    private void showErrorAddResponse() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG).show();
        }
        setFreeze(false);
    }

    /**
     * Locking both the controls and cancelability keeps the user from editing, resubmitting or
     * closing while the request is pending.
     */
    private void setFreeze(boolean freeze) {
        setEnabled(!freeze);
        setCancelable(!freeze);
    }

    public void setEnabled(boolean isEnabled) {
        editText.setEnabled(isEnabled);
        buttonYes.setEnabled(isEnabled);
        buttonNo.setEnabled(isEnabled);
    }

}
