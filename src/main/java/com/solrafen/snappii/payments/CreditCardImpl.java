package com.solrafen.snappii.payments;

/**
 * A payment card's data, as a card form or a kept card gives it.
 */
public interface CreditCardImpl {
    String getNumber();

    String getCVC();

    int getExpMonth();

    int getExpYear();

    String getCardholderName();

    String getAddressLine1();

    String getAddressLine2();

    String getAddressCity();

    String getAddressZip();

    String getAddressState();

    String getAddressCountry();

    String getCardId();
}
