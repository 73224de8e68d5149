package com.solrafen.snappii.network;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a plain request, in the order they were put. Values may be files or streams
 * for an upload.
 */
public class RequestParams {
    private final Map<String, Object> params = new LinkedHashMap<>();

    public RequestParams put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The parameters as a URL query, "a=x&b=5", each key and value URL-encoded.
     */
    @Override
    public String toString() {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        String query = builder.build().getEncodedQuery();
        return query != null ? query : "";
    }
}
