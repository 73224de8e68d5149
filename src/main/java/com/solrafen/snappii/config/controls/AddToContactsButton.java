package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A button that adds a contact to the device: the contact's name (the control's name), address,
 * phone, email and company as given here, or, when the form shows a data source item, from the
 * item's fields that the field ids name.
 */
public class AddToContactsButton extends ControlImpl {
    @SerializedName("address")
    private String address;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    @SerializedName("company")
    private String company;
    @SerializedName("nameFieldId")
    private String nameFieldId;
    @SerializedName("addressFieldId")
    private String addressFieldId;
    @SerializedName("phoneFieldId")
    private String phoneFieldId;
    @SerializedName("emailFieldId")
    private String emailFieldId;
    @SerializedName("companyFieldId")
    private String companyFieldId;

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public String getCompanyFieldId() {
        return companyFieldId;
    }
}
