package com.solrafen.snappii.utils;

/**
 * The conditions that a server-side search of a data source's rows applies.
 */
public class ServerSearchConditions {
}
