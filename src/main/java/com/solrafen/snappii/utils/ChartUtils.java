/*
 * Converts chart settings stored as text into enum values and supplies date formatters and colours
 * for charts. Each of the five nested enums keeps a display string, returns it from toString, and
 * resolves text back to a constant through the shared getEnumValueByString helper. Axis date
 * formatters are chosen by DataType from the device-dependent patterns in DateTimeUtils. Series
 * colours come from a fixed sixteen-entry palette, with a random colour once an index runs past
 * it.
 */
package com.solrafen.snappii.utils;

import android.graphics.Color;

import com.solrafen.snappii.config.controls.DataType;

import java.text.SimpleDateFormat;
import java.util.Random;

public class ChartUtils {

    public enum ChartType {
        /**
         * fromString matches these display strings, not the constant names, so "linechart" or "
         * LineChart " resolve to LINE while "LINE" matches nothing and throws.
         */
        LINE("LineChart"), COLUMN("ColumnChart"), BAR("BarChart"), PIE("PieChart"), SCATTER("ScatterChart");

        private String type;

        ChartType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartType fromString(String typeString) {
            return getEnumValueByString(ChartType.class, typeString);
        }
    }

    public enum ChartLegendPosition {
        NONE("None"), LEFT("Left"), CENTER("Center"), RIGHT("Right");

        private String position;

        ChartLegendPosition(String position) {
            this.position = position;
        }

        @Override
        public String toString() {
            return position;
        }

        public static ChartLegendPosition fromString(String positionString) {
            return getEnumValueByString(ChartLegendPosition.class, positionString);
        }
    }

    public enum ChartRefresh {
        NONE("None"), AUTO("Auto"), MANUAL("Manual");

        private String type;

        ChartRefresh(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartRefresh fromString(String typeString) {
            return getEnumValueByString(ChartRefresh.class, typeString);
        }
    }

    public enum ChartMarkerType {
        NONE("None"), CIRCLE("Circle"), SQUARE("Square"), RHOMBUS("Rhombus");

        private String type;

        ChartMarkerType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartMarkerType fromString(String typeString) {
            return getEnumValueByString(ChartMarkerType.class, typeString);
        }
    }

    public enum ChartLineType {
        NONE("None"), LINE("Line"), DOTTED("Dotted"), DASHED("Dashed");

        private String type;

        ChartLineType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartLineType fromString(String typeString) {
            return getEnumValueByString(ChartLineType.class, typeString);
        }
    }

    /**
     * Scans the constants in declaration order and returns the first whose toString equals the
     * trimmed name, ignoring case. A null name raises NullPointerException and an unmatched one
     * raises IllegalArgumentException, so callers never get a null result.
     */
    private static <T extends Enum<T>> T getEnumValueByString(Class<T> clazz, String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        for (T enumValue : clazz.getEnumConstants()) {
            if (name.trim().equalsIgnoreCase(enumValue.toString())) {
                return enumValue;
            }
        }
        throw new IllegalArgumentException(name + " - enum type is not found in " + clazz);
    }

    /**
     * TIME and DATE get their own patterns, and every other DataType, FULL_TIME included, gets the
     * combined date-time pattern rather than the seconds-bearing one. A new formatter is built on
     * each call, and a null dataType throws from the switch.
     */
    public static SimpleDateFormat getSimpleDateFormat(DataType dataType) {
        SimpleDateFormat dateFormatter;
        switch (dataType) {
            case TIME:
                dateFormatter = new SimpleDateFormat(DateTimeUtils.getTimeFormat());
                break;
            case DATE:
                dateFormatter = new SimpleDateFormat(DateTimeUtils.getDateFormat());
                break;
            default:
                dateFormatter = new SimpleDateFormat(DateTimeUtils.getDateTimeFormat());
        }
        return dateFormatter;
    }

    public static final int[] PIE_COLORS = new int[]{
            Color.rgb(192, 255, 140), Color.rgb(255, 247, 140), Color.rgb(255, 208, 140), Color.rgb(140, 234, 255), Color.rgb(255, 140, 157),
            Color.rgb(179, 100, 53), Color.rgb(64, 89, 128), Color.rgb(149, 165, 124), Color.rgb(217, 184, 162), Color.rgb(191, 134, 134),
            Color.rgb(179, 48, 80), Color.rgb(193, 37, 82), Color.rgb(255, 102, 0), Color.rgb(245, 199, 0), Color.rgb(106, 150, 31),
            Color.rgb(217, 80, 138)
    };

    /**
     * Indexes 0 to 15 map to the palette. From 16 on, each call draws a new random colour, so the
     * same index can give different colours on different calls.
     */
    public static int getColor(int index) {
        return index < PIE_COLORS.length ? PIE_COLORS[index] : generateRandomColor();
    }

    /**
     * nextInt(256) excludes its bound, so each channel falls between 0 and 255 inclusive, and
     * Color.rgb makes the result fully opaque.
     */
    public static int generateRandomColor() {
        Random rnd = new Random();
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        return Color.rgb(r, g, b);
    }

}
