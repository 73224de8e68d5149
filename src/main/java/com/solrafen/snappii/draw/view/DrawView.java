package com.solrafen.snappii.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing surface: a page of the options' size, drawn scaled to fit the view on its background,
 * on which each stroke of a finger leaves a line in the foreground colour. getBitmap gives the page
 * with its strokes.
 */
public class DrawView extends View {
    /**
     * The page's size in pixels and the colours of the strokes, of the view around the page and of
     * the page.
     */
    public static class Options {
        public int width;
        public int height;
        public int foregroundColor;
        public int backgroundColor;
        public int pageColor;
    }

    private final Options options;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Path> strokes = new ArrayList<>();
    private Path currentStroke;

    public DrawView(Context context, Options options) {
        super(context);
        this.options = options;
        strokePaint.setColor(options.foregroundColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(Math.max(2f, Math.min(options.width, options.height) / 60f));
    }

    /**
     * A page point's place in the view: the page is scaled to the view's width.
     */
    private float getScale() {
        return getWidth() > 0 && options.width > 0 ? (float) getWidth() / options.width : 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX() / getScale();
        float y = event.getY() / getScale();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Path();
                currentStroke.moveTo(x, y);
                // a tap leaves a dot
                currentStroke.lineTo(x + 0.1f, y);
                strokes.add(currentStroke);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        currentStroke.lineTo(event.getHistoricalX(i) / getScale(), event.getHistoricalY(i) / getScale());
                    }
                    currentStroke.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentStroke = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(options.backgroundColor);
        canvas.save();
        canvas.scale(getScale(), getScale());
        drawPage(canvas);
        canvas.restore();
    }

    private void drawPage(Canvas canvas) {
        Paint page = new Paint();
        page.setColor(options.pageColor);
        canvas.drawRect(0, 0, options.width, options.height, page);
        for (Path stroke : strokes) {
            canvas.drawPath(stroke, strokePaint);
        }
    }

    /**
     * The page with the strokes drawn on it.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, options.width), Math.max(1, options.height), Bitmap.Config.ARGB_8888);
        drawPage(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Whether anything was drawn.
     */
    public boolean hasChanges() {
        return !strokes.isEmpty();
    }

    /**
     * Removes the strokes.
     */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    /**
     * A back press that the surface takes for itself; it has nothing of its own to close, so it
     * takes none.
     */
    public boolean onBackPressed() {
        return false;
    }
}
