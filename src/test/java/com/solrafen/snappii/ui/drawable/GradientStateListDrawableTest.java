package com.solrafen.snappii.ui.drawable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.snappii.project_database.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradientStateListDrawableTest {

    private static int borderFor(GradientStateListDrawable drawable, int... states) {
        drawable.setState(states);
        return shadowOf((GradientDrawable) drawable.getCurrent()).getStrokeColor();
    }

    @Test
    public void borderColorFollowsEnabledAndRequiredStates() {
        GradientStateListDrawable drawable = new GradientStateListDrawable(
                new int[]{Color.WHITE, Color.LTGRAY}, 2, Color.BLACK)
                .setBorderDisableColor(Color.GRAY)
                .setBorderRequiredColor(Color.RED);

        assertEquals(Color.RED, borderFor(drawable, android.R.attr.state_enabled, R.attr.state_required));
        assertEquals(Color.BLACK, borderFor(drawable, android.R.attr.state_enabled, android.R.attr.state_focused));
        assertEquals(Color.GRAY, borderFor(drawable, -android.R.attr.state_enabled));
        // disabled wins over required, as in InputTheme
        assertEquals(Color.GRAY, borderFor(drawable, -android.R.attr.state_enabled, R.attr.state_required));
        assertEquals(Color.BLACK, borderFor(drawable, android.R.attr.state_enabled));
    }

    @Test
    public void unsetColorsKeepTheNormalBorder() {
        GradientStateListDrawable drawable = new GradientStateListDrawable(new int[]{Color.WHITE, Color.WHITE}, 1, Color.BLUE);
        assertEquals(Color.BLUE, borderFor(drawable, R.attr.state_required));
        assertEquals(Color.BLUE, borderFor(drawable, -android.R.attr.state_enabled));
    }
}
