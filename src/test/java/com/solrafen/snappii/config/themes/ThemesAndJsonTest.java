/*
 * Tests the state-dependent borders of input backgrounds and the JSON written for a
 * table-selection value. strokeOf sets a state set on a StateListDrawable and reads, through the
 * shadow, the stroke colour of the GradientDrawable chosen for that state. The theme tests compare
 * normal, required, focused-and-required and disabled states with the app's colour resources, and
 * a GradientStateListDrawable is checked with explicit colours. The JSON test builds a row with a
 * text value and a location and compares the serializer's exact output.
 */
package com.solrafen.snappii.config.themes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.google.gson.Gson;
import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.ui.drawable.GradientStateListDrawable;
import com.solrafen.snappii.json.adapters.values.STableSelectionValueSerializer;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringWriter;

import com.google.gson.stream.JsonWriter;

@RunWith(RobolectricTestRunner.class)
public class ThemesAndJsonTest {

    private static int strokeOf(StateListDrawable drawable, int... states) {
        // setState makes the drawable pick its first item whose states match. getCurrent then
        // returns that item, which must be a GradientDrawable for the cast.
        drawable.setState(states);
        return shadowOf((GradientDrawable) drawable.getCurrent()).getStrokeColor();
    }

    @Test
    public void inputThemeColoursFollowTheInputState() {
        int normal = RuntimeEnvironment.getApplication().getColor(R.color.normal_input_border_color);
        int required = RuntimeEnvironment.getApplication().getColor(R.color.required_input_border_color);
        int disabled = RuntimeEnvironment.getApplication().getColor(R.color.disabled_input_border_color);
        InputTheme theme = InputTheme.getDefaultInputTheme();
        StateListDrawable background = (StateListDrawable) theme.getBackgroundDrawable(2.0);

        assertEquals(normal, strokeOf(background, android.R.attr.state_enabled, R.attr.state_view_enabled));
        assertEquals(required, strokeOf(background, android.R.attr.state_enabled, R.attr.state_view_enabled, R.attr.state_required));
        // When the input is focused, the required border gives way to the normal colour.
        assertEquals(normal, strokeOf(background, android.R.attr.state_enabled, R.attr.state_view_enabled,
                android.R.attr.state_focused, R.attr.state_required));
        // A negative attribute means the state is absent, so this state set describes a disabled,
        // required input.
        assertEquals(disabled, strokeOf(background, -android.R.attr.state_enabled, R.attr.state_view_enabled, R.attr.state_required));
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.disabled_input_text_color), theme.getDisabledFontColor());
        assertEquals(13, theme.getFont().getSize());
    }

    @Test
    public void aGradientsBorderTakesItsDisabledColourWhileTheViewIsDisabled() {
        StateListDrawable background = new GradientStateListDrawable(new int[]{Color.WHITE, Color.LTGRAY}, 2, Color.BLUE)
                .setBorderDisableColor(Color.GRAY).setBorderRequiredColor(Color.RED);

        // Without state_enabled, the border takes the disabled colour even when the input is
        // required.
        assertEquals(Color.GRAY, strokeOf(background, R.attr.state_required));
        assertEquals(Color.RED, strokeOf(background, android.R.attr.state_enabled, R.attr.state_required));
        // When enabled and not required, the border keeps the colour given to the constructor.
        assertEquals(Color.BLUE, strokeOf(background, android.R.attr.state_enabled));
    }

    private static String write(STableSelectionValue value) throws Exception {
        StringWriter out = new StringWriter();
        new STableSelectionValueSerializer(null, new Gson()).write(new JsonWriter(out), value);
        return out.toString();
    }

    /**
     * Builds a non-empty text value with a control id, as the serializer reads it.
     */
    private static SValue text(String id, String text) {
        SValue value = new SValue();
        value.setControlId(id);
        value.setTextValue(text);
        value.setEmpty(false);
        return value;
    }

    @Test
    public void tableSelectionValueJson() throws Exception {
        STableSelectionValue value = new STableSelectionValue();
        value.setControlId("table1");
        // Maps data field "name" to input "in_name".
        value.getFields().add(new TableSelectionDataMapping("name", "in_name", true));
        SFormValue row = new SFormValue();
        row.getValues().add(text("name", "Tea"));
        SLocationValue place = new SLocationValue();
        place.setControlId("store");
        place.setLatitude(1.5);
        place.setLongitude(2.0);
        place.setEmpty(false);
        row.getValues().add(place);
        value.getRows().add(row);

        // The mapping adds an entry with id in_name that copies the name value, ahead of the row's
        // own values. The location is written as latitude and longitude, then its id.
        assertEquals("{\"id\":\"table1\",\"value\":[{\"row\":[{\"id\":\"in_name\",\"value\":\"Tea\"},{\"id\":\"name\",\"value\":\"Tea\"},"
                + "{\"latitude\":1.5,\"longitude\":2.0,\"id\":\"store\"}]}]}", write(value));
    }
}
