package com.solrafen.snappii

import com.solrafen.snappii.config.controls.Control
import com.solrafen.snappii.ui.view.SView

/**
 * The config's control that a control view shows; null without a loaded config or for an id that
 * the config doesn't have.
 */
fun getControlById(view: SView<*>): Control? = SnappiiApplication.getConfig()?.getControlById(view.controlId)
