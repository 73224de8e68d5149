package com.solrafen.snappii.config.controls;

/**
 * The user's addresses: each one is added or edited on a form of its own and kept in the user's
 * list of addresses.
 */
public class AddressInput extends AbstractListInput {
}
