/*
 * Card data holder that extends the Stripe library's StripeObject and implements CreditCardImpl.
 * Every text field starts as "" and each number starts at 0. The copy constructor takes each value
 * the interface exposes. rememberCard has no interface getter, so it is not copied and stays
 * false. The String expiry setters store 0 when the text is not an integer.
 */
package com.solrafen.snappii.payments.stripe;

import com.solrafen.snappii.payments.CreditCardImpl;
import com.stripe.model.StripeObject;

import timber.log.Timber;

public class StripeCard extends StripeObject implements CreditCardImpl {
    private String number = "";
    private String cvc = "";
    private int expMonth = 0;
    private int expYear = 0;
    private String cardholderName = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String addressCity = "";
    private String addressState = "";
    private String addressZip = "";
    private String addressCountry = "";
    private boolean rememberCard = false;
    private String cardId = "";

    public StripeCard() {
    }

    /**
     * Values are taken as returned, so a null from the source replaces the "" default. A null
     * creditCard throws a NullPointerException at the first getter.
     */
    public StripeCard(CreditCardImpl creditCard) {
        this.number = creditCard.getNumber();
        this.cvc = creditCard.getCVC();
        this.expMonth = creditCard.getExpMonth();
        this.expYear = creditCard.getExpYear();
        this.cardholderName = creditCard.getCardholderName();
        this.addressLine1 = creditCard.getAddressLine1();
        this.addressLine2 = creditCard.getAddressLine2();
        this.addressCity = creditCard.getAddressCity();
        this.addressState = creditCard.getAddressState();
        this.addressZip = creditCard.getAddressZip();
        this.addressCountry = creditCard.getAddressCountry();
        this.cardId = creditCard.getCardId();
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Stored as given, with no formatting or check; the same holds for the other text setters.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getCVC() {
        return cvc;
    }

    public void setCVC(String cvc) {
        this.cvc = cvc;
    }

    @Override
    public int getExpMonth() {
        return expMonth;
    }

    /**
     * Integer.parseInt turns "07" into 7. Text such as "7a", or null, throws
     * NumberFormatException, which is logged and leaves 0. No range check is made, so "13" is
     * stored as 13.
     */
    public void setExpMonth(String expMonth) {
        int month = 0;
        try {
            month = Integer.parseInt(expMonth);
        } catch (NumberFormatException e) {
            Timber.e(e.getMessage());
        }
        this.expMonth = month;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    @Override
    public int getExpYear() {
        return expYear;
    }

    /**
     * Same parsing as the month: "29" stays 29 and is not widened to four digits, and text that is
     * not an integer gives 0.
     */
    public void setExpYear(String expYear) {
        int year = 0;
        try {
            year = Integer.parseInt(expYear);
        } catch (NumberFormatException e) {
            Timber.e(e.getMessage());
        }
        this.expYear = year;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    @Override
    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    @Override
    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    @Override
    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    @Override
    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    @Override
    public String getAddressZip() {
        return addressZip;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }

    @Override
    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    @Override
    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    public boolean isRememberCard() {
        return rememberCard;
    }

    public void setRememberCard(boolean rememberCard) {
        this.rememberCard = rememberCard;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
