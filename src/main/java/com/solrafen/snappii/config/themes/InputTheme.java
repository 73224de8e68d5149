/*
 * Describes how an input field looks (outline, background, corners, padding, font) and builds its
 * background as a state-dependent drawable. getDefaultInputTheme assembles a theme from color
 * resources that are read once when the class loads. getBackgroundDrawable uses BackgroundFactory
 * to pick an inner Background subclass by outline style. That subclass builds one drawable per
 * state from the enclosing theme's outline, corner radius and background color, then combines them
 * into a StateListDrawable.
 */
package com.solrafen.snappii.config.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.config.themes.common.CornerRadius;
import com.solrafen.snappii.config.themes.common.Font;
import com.solrafen.snappii.config.themes.common.Outline;
import com.solrafen.snappii.config.themes.common.Padding;

public class InputTheme {


    /**
     * These defaults are read from the application's resources when the class is first loaded, so
     * SnappiiApplication.getContext() must already return a context at that point.
     */
    private static int DEFAULT_REQUIRED_OUTLINE_COLOR = SnappiiApplication.getContext().getResources().getColor(R.color.required_input_border_color);
    private static int DEFAULT_OUTLINE_COLOR = SnappiiApplication.getContext().getResources().getColor(R.color.normal_input_border_color);
    private static int DEFAULT_BACKGROUND_COLOR = SnappiiApplication.getContext().getResources().getColor(R.color.normal_input_background_color);
    private static int DEFAULT_FONT_COLOR = SnappiiApplication.getContext().getResources().getColor(R.color.normal_input_text_color);
    private static int DEFAULT_DISABLED_OUTLINE_COLOR = SnappiiApplication.getContext().getResources().getColor(R.color.disabled_input_border_color);
    private static int DEFAULT_DISABLED_BACKGROUND_COLOR = SnappiiApplication.getContext().getResources().getColor(R.color.disabled_input_background_color);
    private static int DEFAULT_DISABLED_FONT_COLOR = SnappiiApplication.getContext().getResources().getColor(R.color.disabled_input_text_color);


    private String name;

    private Outline outline;

    private Color backgroundColor;

    private CornerRadius cornerRadius;

    private Padding padding;

    private Font font;

    /**
     * Builds a fresh bordered theme: outline width 1 in the default colors, with the focused color
     * equal to the normal one. Corner radius is 3 everywhere, padding is 3 top and bottom and 5
     * left and right, and font size is 13.
     */
    public static InputTheme getDefaultInputTheme() {
        Outline outline = new Outline()
                .setStyle("border")
                .setColor(new Color(DEFAULT_OUTLINE_COLOR))
                .setFocusedColor(new Color(DEFAULT_OUTLINE_COLOR))
                .setRequiredColor(new Color(DEFAULT_REQUIRED_OUTLINE_COLOR))
                .setWidth(1);
        CornerRadius cornerRadius = new CornerRadius()
                .setBottomLeft(3)
                .setBottomRight(3)
                .setTopLeft(3)
                .setTopRight(3);
        Padding padding = new Padding()
                .setBottom(3)
                .setLeft(5)
                .setRight(5)
                .setTop(3);
        Font font = new Font()
                .setColor(new Color(DEFAULT_FONT_COLOR))
                .setSize(13);
        return new InputTheme()
                .setOutline(outline)
                .setBackgroundColor(new Color(DEFAULT_BACKGROUND_COLOR))
                .setCornerRadius(cornerRadius)
                .setPadding(padding)
                .setFont(font);
    }

    public String getName() {
        return name;
    }

    public InputTheme setOutline(Outline outline) {
        this.outline = outline;
        return this;
    }

    public InputTheme setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public InputTheme setCornerRadius(CornerRadius cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public Padding getPadding() {
        return padding;
    }

    public InputTheme setPadding(Padding padding) {
        this.padding = padding;
        return this;
    }

    public Font getFont() {
        return font;
    }

    public InputTheme setFont(Font font) {
        this.font = font;
        return this;
    }

    /**
     * Always the resource default, whatever the theme's font says.
     */
    public int getDisabledFontColor() {
        return DEFAULT_DISABLED_FONT_COLOR;
    }

    /**
     * Inner, not static, so its drawables read the enclosing theme's outline, cornerRadius and
     * backgroundColor, all of which must be set.
     */
    private abstract class Background {

        protected double scale;
        protected int outlineWidth;

        public Background(double scale) {
            this.scale = scale;
            // Truncated to whole pixels: a width of 1 gives 2 at scale 2.5 and 0 at scale 0.75.
            outlineWidth = (int) (outline.getWidth() * scale);
        }

        /**
         * A StateListDrawable uses the first entry whose states match, so the order sets priority.
         * A disabled input always shows the disabled look, a focused required input shows the
         * focused look, and the wildcard catches everything else. The two disabled entries cover
         * the app's own view-enabled state being cleared and the platform's enabled state being
         * cleared.
         */
        public Drawable getDrawable() {
            StateListDrawable listDrawable = new StateListDrawable();

            listDrawable.addState(new int[]{-R.attr.state_view_enabled}, makeDisabledDrawable());
            listDrawable.addState(new int[]{-android.R.attr.state_enabled}, makeDisabledDrawable());
            listDrawable.addState(new int[]{android.R.attr.state_focused}, makeFocusedDrawable());
            listDrawable.addState(new int[]{R.attr.state_required}, makeRequiredDrawable());
            listDrawable.addState(StateSet.WILD_CARD, makeNormalDrawable());

            return listDrawable;
        }

        protected GradientDrawable makeRectangleShapeDrawable() {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable expects eight values, an x and a y radius for each corner, in the
            // order top-left, top-right, bottom-right, bottom-left. Each is scaled, so a radius of
            // 3 at scale 2 becomes 6.
            shape.setCornerRadii(new float[]
                    {(float) (cornerRadius.getTopLeft()*scale), (float) (cornerRadius.getTopLeft()*scale),
                            (float) (cornerRadius.getTopRight()*scale), (float) (cornerRadius.getTopRight()*scale),
                            (float) (cornerRadius.getBottomRight()*scale), (float) (cornerRadius.getBottomRight()*scale),
                            (float) (cornerRadius.getBottomLeft()*scale), (float) (cornerRadius.getBottomLeft()*scale)});

            shape.setColor(backgroundColor.getValue());
            // The normal outline; the state-specific subclasses overwrite this stroke afterwards.
            shape.setStroke(outlineWidth, outline.getColor().getValue());
            return shape;
        }

        protected LayerDrawable makeLayerDrawable(Drawable[] drawableItems) {
            LayerDrawable layerDrawable = new LayerDrawable(drawableItems);
            // Negative insets of twice the stroke width on the left, top and right push those
            // edges past the bounds, so only the bottom stroke stays visible as an underline; with
            // a width of 2, each inset is -4.
            layerDrawable.setLayerInset(0, outlineWidth*(-2), outlineWidth*(-2), outlineWidth*(-2), 0);
            return layerDrawable;
        }

        protected abstract Drawable makeNormalDrawable();

        protected abstract Drawable makeFocusedDrawable();

        protected abstract Drawable makeRequiredDrawable();

        protected abstract Drawable makeDisabledDrawable();

    }

    private class UnderlineBackground extends Background {

        public UnderlineBackground(double scale) {
            super(scale);
        }

        @Override
        protected Drawable makeDisabledDrawable() {
            GradientDrawable shape = makeRectangleShapeDrawable();
            // Dashed, with unscaled 10-pixel dashes and gaps, in the default disabled outline
            // color; the fill keeps the theme's background color.
            shape.setStroke(outlineWidth, DEFAULT_DISABLED_OUTLINE_COLOR, 10, 10);
            return makeLayerDrawable(new Drawable[]{shape});
        }

        @Override
        protected Drawable makeRequiredDrawable() {
            GradientDrawable shape = makeRectangleShapeDrawable();
            shape.setStroke(outlineWidth, outline.getRequiredColor().getValue());
            return makeLayerDrawable(new Drawable[]{shape});
        }

        @Override
        protected Drawable makeFocusedDrawable() {
            GradientDrawable shape = makeRectangleShapeDrawable();
            shape.setStroke(outlineWidth, outline.getFocusedColor().getValue());
            return makeLayerDrawable(new Drawable[]{shape});
        }

        @Override
        protected Drawable makeNormalDrawable() {
            GradientDrawable shape = makeRectangleShapeDrawable();
            return makeLayerDrawable(new Drawable[]{shape});
        }
    }

    private class BorderBackground extends Background {

        public BorderBackground(double scale) {
            super(scale);
        }

        @Override
        protected Drawable makeNormalDrawable() {
            return makeRectangleShapeDrawable();
        }

        @Override
        protected Drawable makeFocusedDrawable() {
            GradientDrawable shape = makeRectangleShapeDrawable();
            shape.setStroke(outlineWidth, outline.getFocusedColor().getValue());
            return shape;
        }

        @Override
        protected Drawable makeRequiredDrawable() {
            GradientDrawable shape = makeRectangleShapeDrawable();
            shape.setStroke(outlineWidth, outline.getRequiredColor().getValue());
            return shape;
        }

        @Override
        protected Drawable makeDisabledDrawable() {
            GradientDrawable shape = makeRectangleShapeDrawable();
            // Disabled bordered inputs swap both the fill and the outline for the resource
            // defaults.
            shape.setColor(DEFAULT_DISABLED_BACKGROUND_COLOR);
            shape.setStroke(outlineWidth, DEFAULT_DISABLED_OUTLINE_COLOR);
            return shape;
        }

    }

    private class BackgroundFactory {

        private String outlineStyle;
        private double scale;

        public BackgroundFactory(String outlineStyle, double scale) {
            this.scale = scale;
            this.outlineStyle = outlineStyle;
        }

        /**
         * Only "underline" selects the underline look; "border" and any other style fall through
         * to the bordered look.
         */
        public Background getBackground() {
            Background background;
            switch (outlineStyle) {
                case "underline":
                    background = new UnderlineBackground(scale);
                    break;
                case "border":
                default:
                    background = new BorderBackground(scale);
            }
            return background;
        }
    }

    public Drawable getBackgroundDrawable(double scale) {
        // Builds a new drawable tree on every call with no caching, so each view gets its own
        // instance at the given scale.
        return new BackgroundFactory(outline.getStyle(), scale).getBackground().getDrawable();
    }

}
