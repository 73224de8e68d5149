/*
 * Puts a LoginControl's title above the inherited login form. create stores the control id in the
 * arguments, and onCreateView looks that id up in the config after LoginFragment has built its
 * fields.
 */
package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;

/**
 * The login form of a LoginControl, shown in the app's settings under the control's title.
 */
public class CustomLoginSignupFormFragment extends LoginFragment {

    public static CustomLoginSignupFormFragment create(String controlId) {
        Bundle arguments = new Bundle();
        arguments.putString("controlId", controlId);
        CustomLoginSignupFormFragment fragment = new CustomLoginSignupFormFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        TextView title = new TextView(getActivity());
        title.setText(SnappiiApplication.getConfig().getControlById(getArguments().getString("controlId")).getTitle());
        // Index 0 places the title before the e-mail field; the cast to LinearLayout holds because
        // LoginFragment returns its vertical LinearLayout.
        form.addView(title, 0);
        return form;
    }
}
