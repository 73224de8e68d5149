/*
 * Holds the five contact fields and a context from construction and turns them into one insert
 * intent when execute is called. Failures to launch are caught and reported to the user rather
 * than thrown.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import timber.log.Timber;

/**
 * Opens the system contact editor prefilled with the name, postal address, phone, email and
 * company.
 */
public class AddToContactListener implements Executor {

    private String name;
    private String address;
    private String phone;
    private String email;
    private String company;

    private Context context;

    public AddToContactListener(Context context, String name, String address, String phone, String email, String company) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.company = company;
        this.context = context;
    }

    @Override
    public void execute() {
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
        // The raw contacts MIME type marks this insert as creating a contact, so a contacts app
        // can handle it.
        addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        try {
            context.startActivity(addContactIntent);
        } catch (Exception e) {
            Timber.e(e.toString());
            Toast.makeText(context, "Invalid contact data", Toast.LENGTH_LONG).show();
        }
    }
}
