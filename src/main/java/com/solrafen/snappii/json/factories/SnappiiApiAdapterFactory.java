/*
 * Gives Gson a lenient reader for boolean and Boolean values; for any other type create returns
 * null, so Gson asks its next factory.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads the server's booleans, which it writes as true/false or as the text "true"/"false".
 */
public class SnappiiApiAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The adapter captures this flag, so a JSON null reads as false for a primitive boolean
        // and as null for a Boolean.
        final boolean primitive = type.getRawType() == boolean.class;
        if (!primitive && type.getRawType() != Boolean.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Boolean>() {
            @Override
            public void write(JsonWriter out, Boolean value) throws IOException {
                out.value(value);
            }

            @Override
            public Boolean read(JsonReader in) throws IOException {
                JsonToken token = in.peek();
                switch (token) {
                    case NULL:
                        // peek does not consume the token, so the null must be read off before
                        // returning.
                        in.nextNull();
                        return primitive ? Boolean.FALSE : null;
                    case STRING:
                        // Only the exact trimmed text true counts: " true " gives true, while
                        // "TRUE" or "yes" give false.
                        return "true".equals(in.nextString().trim());
                    default:
                        return in.nextBoolean();
                }
            }
        };
    }
}
