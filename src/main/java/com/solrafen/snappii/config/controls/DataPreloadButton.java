package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A button that loads every row of its data sources from the server onto the device, so that the
 * app can work with them offline. With offline mode, it also switches the app between working
 * online and offline.
 */
public class DataPreloadButton extends SnappiiButton {
    @SerializedName("dataSources")
    private List<Integer> dataSources = new ArrayList<>();
    /**
     * The conditions that pick the rows to load, by data source; a data source without any loads
     * all its rows.
     */
    @SerializedName("dsFilteredOptions")
    private Map<Integer, ServerSearchConditions> dsFilteredOptions;
    @SerializedName("offlineMode")
    private boolean offlineMode;

    /**
     * Set while a load runs, so that a second tap starts none.
     */
    private final transient AtomicBoolean inProgress = new AtomicBoolean();

    public List<Integer> getDataSources() {
        return dataSources;
    }

    public Map<Integer, ServerSearchConditions> getDsFilteredOptions() {
        return dsFilteredOptions;
    }

    public boolean hasOfflineMode() {
        return offlineMode;
    }

    public AtomicBoolean getInProgress() {
        return inProgress;
    }
}
