package com.solrafen.snappii.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

/**
 * A form on the window: the first page of the form that the "controlId" argument names, with the
 * values that FormManager keeps for it.
 */
public class FormFragment extends Fragment {
    private FormView formView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        Config config = SnappiiApplication.getConfig();
        String controlId = getControlId();
        Control form = config != null ? config.getControlById(controlId) : null;
        if (form != null) {
            scrollView.setBackgroundColor(config.getAppTheme().getBackgroundColor());
            formView = new FormView(getActivity(), form, getFormValue(controlId), 0);
            scrollView.addView(formView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return scrollView;
    }

    /**
     * The values that FormManager keeps for the form on screen, when it is this one.
     */
    private static SFormValue getFormValue(String controlId) {
        SFormValue value = SnappiiApplication.getFormManager().getCurrentValue();
        return value != null && controlId.equals(value.getControlId()) ? value : new SFormValue(controlId);
    }

    public String getControlId() {
        return getArguments() != null ? getArguments().getString("controlId") : null;
    }

    /**
     * Closes this form for the one under it in the tab; false when this is the tab's own form.
     */
    public boolean goBack() {
        return SnappiiApplication.getFormManager().popForm();
    }

    /**
     * The results that came while another app's activity was on screen reach the form here.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendActivityResults();
    }

    /**
     * Hands the results that other apps' activities gave for the form's controls to their views.
     */
    public void sendActivityResults() {
        if (formView != null) {
            formView.sendActivityResults();
        }
    }
}
