/*
 * Wraps every value type in Gson so a value written as JSON keeps its concrete class: write builds
 * {"class", "empty", "value"}, with "value" filled by the adapter Gson would use without this
 * factory, and read loads the named class, lets that same kind of adapter build the value, then
 * restores its empty flag.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

/**
 * Writes each value with its class and whether it is empty, {"class", "empty", "value"}, so that a
 * value kept as JSON reads back as the same kind: a form's values, the rows of its tables and the
 * values of its data source rows alike.
 */
public class SValueClassAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Returning null lets Gson choose another adapter for types that are not values.
        if (!SValue.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
        final SValueClassAdapterFactory factory = this;
        return (TypeAdapter<T>) new TypeAdapter<SValue>() {
            @Override
            public void write(JsonWriter out, SValue value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                JsonObject object = new JsonObject();
                object.addProperty("class", value.getClass().getName());
                object.addProperty("empty", value.isEmpty());
                // The delegate passes over this factory, so the concrete class's own adapter
                // writes the fields; asking gson.getAdapter here would find this wrapper again and
                // recurse.
                object.add("value", delegate(value.getClass()).toJsonTree(value));
                elements.write(out, object);
            }

            @Override
            public SValue read(JsonReader in) throws IOException {
                JsonElement element = elements.read(in);
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                JsonObject object = element.getAsJsonObject();
                try {
                    // The name is the one write stored; a name that loads no class, or a class
                    // that is not an SValue, ends as a JsonParseException.
                    Class<? extends SValue> valueClass = Class.forName(object.get("class").getAsString()).asSubclass(SValue.class);
                    SValue value = delegate(valueClass).fromJsonTree(object.get("value"));
                    // The flag is set after the delegate has read the value, so the stored "empty"
                    // wins over whatever the delegate left; a tree without "empty" throws a
                    // NullPointerException here.
                    value.setEmpty(object.get("empty").getAsBoolean());
                    return value;
                } catch (ClassNotFoundException | ClassCastException e) {
                    throw new JsonParseException("Not a value class: " + object.get("class"), e);
                }
            }

            private TypeAdapter<SValue> delegate(Class<? extends SValue> valueClass) {
                return (TypeAdapter<SValue>) (TypeAdapter<?>) gson.getDelegateAdapter(factory, TypeToken.get(valueClass));
            }
        };
    }
}
