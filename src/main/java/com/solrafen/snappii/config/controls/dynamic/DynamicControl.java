package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.utils.ServerSearchConditions;

/**
 * A control that the app builds at runtime rather than reads from the config.
 */
public interface DynamicControl {
    /**
     * The control to show, built for this config.
     */
    Control getControl(Config config);

    /**
     * The filter that picks the row that an update action changes; null for none.
     */
    default ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }
}
