/*
 * Serializes a table selection value in one of two shapes. A value with a condition becomes a JSON
 * object that holds its where clause under "where". Any other value becomes an array of row
 * objects, each with a "row" array of cell values. The base serializer drives the writing and
 * calls back into getValueTag and writeValue here. Rows are written cell by cell: location cells
 * become text values, submit-enabled field mappings rename cells, and a per-row set stops a
 * control id from being written twice in one row.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableSelectionValueSerializer extends STableValueBaseSerializer<STableSelectionValue> {

    public STableSelectionValueSerializer(UniversalForm formControl, Gson gson) {
        super(formControl, gson);
    }

    @Override
    protected String getValueTag(STableSelectionValue value) {
        // Condition values are tagged "whereClause"; all others keep the base tag.
        return value.hasCondition() ? "whereClause" : super.getValueTag(value);
    }

    @Override
    public void write(JsonWriter out, STableSelectionValue value) throws IOException {
        // A condition value with a blank where clause is dropped entirely, tag included. Values
        // without a condition are always passed on to the base write.
        if (!value.hasCondition() || StringUtils.isNotBlank(value.getWhereClouse())) {
            super.write(out, value);
        }
    }

    @Override
    protected void writeValue(JsonWriter out, STableSelectionValue value) throws IOException {
        if (value.hasCondition()) {
            String whereClouse = value.getWhereClouse();
            try {
                JSONObject jsonObject = new JSONObject();
                // The stored clause must parse as a JSON array; otherwise the JSONException is
                // rethrown as an IOException. jsonValue writes the resulting object text raw, not
                // as a quoted string.
                jsonObject.put("where", new JSONArray(whereClouse));
                out.jsonValue(jsonObject.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            out.beginArray();

            // control ids already written for the current row
            Set<String> set = new HashSet<>();

            for (SFormValue row : value.getRows()) {
                out.beginObject().name("row");
                out.beginArray();
                for (SValue cell : row.getValues()) {
                    SValue cloneSValue = cell;
                    // A location cell is copied into a plain SValue that carries its string form
                    // as text, and that copy is what gets matched against the mappings.
                    if (cell instanceof SLocationValue) {
                        cloneSValue = transformFromSLocationValueToSValue((SLocationValue) cell);
                    }
                    // When a mapping's field id matches the cell, the original cell is cloned
                    // under the mapping's input field id and written. Later mappings then compare
                    // against that new id. When the cell already carries a mapping's input field
                    // id, it is written as it is.
                    for (TableSelectionDataMapping data : value.getFields()) {
                        if (data.isSubmit()) {
                            if (data.getFieldId().equals(cloneSValue.getControlId())) {
                                cloneSValue = cell.clone(data.getInputFieldId());
                                if (check(set, cloneSValue)) {
                                    gson.toJson(cloneSValue, cloneSValue.getClass(), out);
                                }
                                continue;
                            } else if (data.getInputFieldId().equals(cloneSValue.getControlId())) {
                                if (check(set, cloneSValue)) {
                                    gson.toJson(cloneSValue, cloneSValue.getClass(), out);
                                }
                            }
                        }
                    }
                    // Afterwards the cell is written under its own id unless it is empty or that
                    // id is already in the set. Example: cell "a" mapped to input id "b" yields
                    // "b" from the loop above, then "a" here if the cell is not empty.
                    if (!cell.isEmpty() && check(set, cell)) {
                        gson.toJson(cell, cell.getClass(), out);
                    }
                }
                out.endArray().endObject();
                // The set is cleared after each row, so duplicates are suppressed only within a
                // row, not across rows.
                set.clear();
            }
            out.endArray();
        }
    }

    /**
     * Adds the id and returns true the first time it is seen, and returns false for an id already
     * written in this row. A null id is stored and checked like any other.
     */
    private boolean check(Set<String> set, SValue cell) {
        String id = cell.getControlId();
        boolean isNew = !set.contains(id);
        if (isNew) {
            set.add(id);
        }
        return isNew;
    }

    private SValue transformFromSLocationValueToSValue(SLocationValue locationValue) {
        SValue sValue = new SValue();
        locationValue.copyTo(sValue);
        String text = locationValue.toString();
        sValue.setTextValue(text);
        return sValue;
    }
}
