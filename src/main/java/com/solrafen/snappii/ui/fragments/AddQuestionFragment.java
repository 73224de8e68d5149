/*
 * Dialog that collects the text of a new community question and sends it through
 * NewSnappiiRequestor.addQuestion. A tap on OK first locks the dialog (controls disabled, not
 * cancelable), then either unlocks it on a blank entry, no connection or a failure, or, on
 * success, shows a toast, dismisses and runs the optional callback. setRequestor must be called
 * before the user can tap OK, since the request uses that field with no null check.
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
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddQuestionFragment extends DialogFragment implements View.OnClickListener {
    private NewSnappiiRequestor requestor;
    /**
     * Optional; run after a successful add, so the caller can, for example, reload its question
     * list.
     */
    private Runnable callback;
    private EditText editText;
    private Button buttonYes;
    private Button buttonNo;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.add_question, container, false);
        editText = (EditText) v.findViewById(R.id.question);
        buttonYes = (Button) v.findViewById(R.id.btnYes);
        buttonNo = (Button) v.findViewById(R.id.btnNo);

        // getDialog() is non-null here because this fragment is shown as a dialog; embedding it as
        // a plain fragment would make this call fail.
        getDialog().setTitle(Utils.getLocalString("addQuestionTitle", "Question"));

        buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
        buttonYes.setText(Utils.getLocalString("okButton", "OK"));

        buttonYes.setOnClickListener(this);
        // Cancel dismisses directly, without the freeze and request steps of onClick.
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddQuestionFragment.this.dismiss();
            }
        });
        return v;
    }

    /**
     * Handles the OK button only, since Cancel has its own listener.
     */
    @Override
    public void onClick(View view) {
        Utils.hideKeyboard(editText.getContext(), editText);
        // The dialog is locked before validation, so every early return below must unlock it; the
        // blank case does that through showErrorAddQuestion.
        setFreeze(true);
        // isBlank treats empty and whitespace-only text as missing; "   " is rejected without
        // contacting the server.
        if (StringUtils.isBlank(editText.getText())) {
            showErrorAddQuestion();
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
            setFreeze(false);
            return;
        }
        try {
            // The result arrives later through the handler, so the dialog stays locked until
            // onSuccess or onError runs.
            requestor.addQuestion(editText.getText().toString(), new BaseAsyncHandler<CommunityQuestion>() {
                @Override
                public void onSuccess(CommunityQuestion obj) {
                    // The activity may be gone by the time the response arrives, so the toast is
                    // only shown when one is still attached.
                    Activity activity = AddQuestionFragment.this.getActivity();
                    if (activity != null) {
                        Toast.makeText(AddQuestionFragment.this.getActivity(), Utils.getLocalString("searchQuestionAddedTitle"), Toast.LENGTH_LONG).show();
                    }

                    // Dismiss happens before the callback, so the callback runs with this dialog
                    // already closing.
                    AddQuestionFragment.this.dismiss();
                    if (callback != null) {
                        callback.run();
                    }
                }

                @Override
                public void onError(Exception e) {
                    showErrorAddQuestion();
                }
            });
        } catch (Exception e) {
            showErrorAddQuestion();
        }
    }

    private void showErrorAddQuestion() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG).show();
        }
        setFreeze(false);
    }

    /**
     * Making the dialog non-cancelable blocks closing it by back press or an outside tap while a
     * request is pending.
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
