package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

/**
 * Writes the value of a table control of a form as {"id": control id, tag: value}; subclasses
 * write the value and may choose the tag. Values are only written, never read back.
 */
public abstract class STableValueBaseSerializer<T extends SValue> extends TypeAdapter<T> {
    protected final UniversalForm formControl;
    protected final Gson gson;

    protected STableValueBaseSerializer(UniversalForm formControl, Gson gson) {
        this.formControl = formControl;
        this.gson = gson;
    }

    protected String getValueTag(T value) {
        return "value";
    }

    protected abstract void writeValue(JsonWriter out, T value) throws IOException;

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject().name("id").value(value.getControlId()).name(getValueTag(value));
        writeValue(out, value);
        out.endObject();
    }

    @Override
    public T read(JsonReader in) {
        throw new UnsupportedOperationException("Table values are only written");
    }
}
