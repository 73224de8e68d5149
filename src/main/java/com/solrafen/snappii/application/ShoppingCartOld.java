package com.solrafen.snappii.application;

/**
 * The shopping cart that older apps kept in memory.
 */
public class ShoppingCartOld {
}
