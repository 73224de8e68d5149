package com.solrafen.snappii.json.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlImpl;

import java.io.IOException;

/**
 * Reads each control of the config as the class that its "type" names in the controls package
 * ("Label" is a {@link com.solrafen.snappii.config.controls.Label}; where the type names an
 * interface, its Impl class: "UniversalForm" is a UniversalFormImpl); a type the app doesn't know
 * reads as a plain {@link ControlImpl}.
 */
public class ControlTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        if (!type.getRawType().isInterface() || !Control.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
        final ControlTypeAdapterFactory factory = this;
        return (TypeAdapter<T>) new TypeAdapter<Control>() {
            @Override
            public void write(JsonWriter out, Control value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    writeAs(value.getClass(), out, value);
                }
            }

            private <C extends Control> void writeAs(Class<C> controlClass, JsonWriter out, Control value) throws IOException {
                gson.getDelegateAdapter(factory, TypeToken.get(controlClass)).write(out, controlClass.cast(value));
            }

            @Override
            public Control read(JsonReader in) throws IOException {
                JsonElement element = elements.read(in);
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                return gson.getDelegateAdapter(factory, TypeToken.get(classOf(element.getAsJsonObject()))).fromJsonTree(element);
            }
        };
    }

    private static Class<? extends Control> classOf(JsonObject control) {
        JsonElement type = control.get("type");
        if (type != null && type.isJsonPrimitive()) {
            try {
                Class<?> named = Class.forName(Control.class.getPackage().getName() + "." + type.getAsString());
                if (named.isInterface()) {
                    named = Class.forName(named.getName() + "Impl");
                }
                return named.asSubclass(Control.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                // a kind of control this app has no class for
            }
        }
        return ControlImpl.class;
    }
}
