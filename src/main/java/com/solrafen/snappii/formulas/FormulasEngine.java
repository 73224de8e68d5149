package com.solrafen.snappii.formulas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Computes the formulas of the app's calculated fields, keeping the results of those it computed.
 */
public class FormulasEngine {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void clearCache() {
        CACHE.clear();
    }
}
