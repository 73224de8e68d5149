package com.solrafen.snappii.config.controls;

/**
 * The user's payment cards: each one is added or edited on a form of its own and kept by the
 * server in the user's list of cards.
 */
public class CardInput extends AbstractListInput {
}
