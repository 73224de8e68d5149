package com.solrafen.snappii.config.controls;

/**
 * A table input as the config gives it ("type": "TableInput").
 */
public class TableInput extends AbstractTableInput {
}
