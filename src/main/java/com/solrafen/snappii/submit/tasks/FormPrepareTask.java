package com.solrafen.snappii.submit.tasks;

/**
 * A step that readies a form's values before its actions run; the first that fails ends the
 * submit.
 */
public abstract class FormPrepareTask extends FormTask {
}
