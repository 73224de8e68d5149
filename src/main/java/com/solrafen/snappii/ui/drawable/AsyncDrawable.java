/*
 * Draws a rectangle with mPaint until an image fetched from a url by Universal Image Loader
 * arrives, then draws that image through a wrapped BitmapDrawable. A bounds change while nothing
 * is loaded and the url is not blank starts a load sized to those bounds, and onLoadingComplete
 * stores the bitmap in AsyncState and builds the wrapper. Alpha, colour filter, tint and tint mode
 * are kept in AsyncState, so a wrapper created later picks them up. Drawables made from the same
 * AsyncState share its url, settings and cached bitmap until one calls mutate.
 */
package com.solrafen.snappii.ui.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.TintAwareDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AsyncDrawable extends Drawable implements Drawable.Callback, TintAwareDrawable,  ImageLoadingListener {
    private AsyncState asyncState;
    private Drawable wrapDrawable;
    private boolean mMutated;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Used by AsyncState.newDrawable; a cached bitmap gives a wrapper at once, so loadBitmap skips
     * loading for this copy.
     */
    AsyncDrawable(AsyncState asyncState) {
        this.asyncState = asyncState;
        if(asyncState.cachedBitmap != null) {
            wrapDrawable = createWrappedDrawable(asyncState.cachedBitmap);
        }
    }

    public AsyncDrawable(String url) {
        asyncState = new AsyncState(url);
    }

    /**
     * Storing the bitmap in the shared state lets drawables created later from that state start
     * with it.
     */
    void addDrawable(Bitmap bitmap) {
        asyncState.cachedBitmap = bitmap;
        wrapDrawable = createWrappedDrawable(bitmap);
    }

    /**
     * Wrapped through DrawableCompat so tinting works, then given every setting recorded so far,
     * because setters called before the bitmap arrived had no wrapper to reach.
     */
    private Drawable createWrappedDrawable(Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(null, bitmap);
        Drawable dr = DrawableCompat.wrap(drawable);
        // With this as callback, the wrapper's invalidate and schedule requests reach this
        // drawable's own callback through the three methods below.
        dr.setCallback(this);
        dr.setAlpha(asyncState.alpha);
        dr.setColorFilter(asyncState.cf);
        DrawableCompat.setTintList(dr, asyncState.tint);
        DrawableCompat.setTintMode(dr, asyncState.tintMode);
        // Bounds must be copied here because onBoundsChange had no wrapper to pass them to.
        dr.setBounds(getBounds());
        dr.setVisible(isVisible(), true);
        dr.setState(getState());
        // Kept so getChangingConfigurations includes the wrapper's configurations.
        asyncState.drawableState = dr.getConstantState();
        return dr;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    @Override
    public void draw(Canvas canvas) {
        // No bitmap yet: the bounds are filled with mPaint as a placeholder.
        if(wrapDrawable == null) {
            canvas.drawRect(getBounds(), mPaint);
        } else {
            wrapDrawable.draw(canvas);
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | asyncState.getChangingConfigurations();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The result is true if either the wrapper or this drawable changed visibility.
        boolean changed = wrapDrawable != null && wrapDrawable.setVisible(visible, restart);
        return super.setVisible(visible, restart) | changed;
    }

    @Override
    public void setAlpha(int alpha) {
        asyncState.alpha = alpha;
        if(wrapDrawable != null) {
            wrapDrawable.setAlpha(alpha);
        }
    }

    @Override
    public int getAlpha() {
        return asyncState.alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        asyncState.cf = colorFilter;
        if(wrapDrawable != null) {
            wrapDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public void setTintList(ColorStateList tint) {
        asyncState.tint = tint;
        if(wrapDrawable != null) {
            DrawableCompat.setTintList(wrapDrawable, tint);
        }
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        asyncState.tintMode = tintMode;
        if(wrapDrawable != null) {
            DrawableCompat.setTintMode(wrapDrawable, tintMode);
        }
    }

    @Override
    public int getOpacity() {
        // TRANSPARENT is reported while no bitmap is loaded.
        return wrapDrawable != null ? PixelFormat.TRANSLUCENT : PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean isStateful() {
        // Only a stateful tint list makes this drawable stateful, so onStateChange is reached only
        // in that case.
        return (asyncState.tint != null && asyncState.tint.isStateful());
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = false;

        if(wrapDrawable != null && wrapDrawable.isStateful()) {
            changed = wrapDrawable.setState(state);
            if(changed) {
                // Re-running onBoundsChange re-applies the bounds to the wrapper; since the
                // wrapper exists here, loadBitmap starts no load.
                onBoundsChange(getBounds());
            }
        }
        return changed;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // A load starts on each bounds change while no bitmap is loaded, so resizing before the
        // first load finishes can start several loads.
        if (StringUtils.isNotBlank(asyncState.url)) {
            loadBitmap(bounds);
        }

        if(wrapDrawable != null) {
            wrapDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapDrawable != null ? wrapDrawable.getIntrinsicWidth() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapDrawable != null ? wrapDrawable.getIntrinsicHeight() : super.getIntrinsicHeight();
    }

    private void loadBitmap(Rect bounds) {
        if(wrapDrawable == null) {
            // The bitmap is not kept in the loader's memory cache but is cached on disk; EXIF
            // orientation is applied and NONE_SAFE is the scale type.
            DisplayImageOptions opts = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.NONE_SAFE)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            // Target size is the bounds' width and height, for example Rect(10, 20, 110, 70) gives
            // 100 by 50.
            ImageSize imageSize = new ImageSize(bounds.right - bounds.left, bounds.bottom - bounds.top);
            NonViewAware asyncNonViewAware = new FakeNonViewAware(asyncState.url, imageSize);
            // A NonViewAware target means the loader updates no view; the result reaches this
            // drawable only through the listener methods.
            ImageLoader.getInstance().displayImage(asyncState.url, asyncNonViewAware, opts, this);
        }
    }

    @Override
    public ConstantState getConstantState() {
        // The live state, not a copy, is returned, so every drawable made from it shares it until
        // mutate.
        return asyncState;
    }

    @Override
    public Drawable mutate() {
        // Runs once. This drawable takes its own copy of the state, so its later settings leave
        // the drawables that share the old one alone; the copy refers to the mutated wrapper's state.
        if (!mMutated && super.mutate() == this) {
            if(wrapDrawable != null) {
                // Mutating the wrapper first makes its getConstantState below return the wrapper's
                // own state.
                wrapDrawable.mutate();
            }
            if(asyncState != null) {
                asyncState = new AsyncState(asyncState);
                asyncState.drawableState = wrapDrawable != null ? wrapDrawable.getConstantState() : null;
            }
            mMutated = true;
        }
        return this;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        addDrawable(loadedImage);
        // Redraws so draw switches from the placeholder to the bitmap.
        invalidateSelf();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    // Gives every load its own id so the image loader does not cancel loads sharing the same uri and size.
    private class FakeNonViewAware extends NonViewAware {

        /**
         * One id per target instance, created when the target is built.
         */
        private final String guid = Utils.guid();

        public FakeNonViewAware(String imageUri, ImageSize imageSize) {
            super(imageUri, imageSize, ViewScaleType.CROP);
        }

        @Override
        public int getId() {
            // The sum may overflow, which only wraps to another int id.
            return super.getId() + guid.hashCode();
        }
    }

    /**
     * Shared by every drawable made from it until one mutates: the url, the drawing settings and
     * the loaded bitmap.
     */
    static class AsyncState extends ConstantState {

        /**
         * SRC_IN is the tint mode until setTintMode is called.
         */
        private static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
        String url;
        ColorStateList tint = null;
        PorterDuff.Mode tintMode = DEFAULT_TINT_MODE;
        int alpha = 255;
        ColorFilter cf;
        /**
         * The wrapper's constant state, read only by getChangingConfigurations.
         */
        ConstantState drawableState;
        int mChangingConfigurations;
        Bitmap cachedBitmap;

        AsyncState(String url) {
            this.url = url;
        }

        /**
         * drawableState is not copied; mutate sets it from the mutated wrapper.
         */
        AsyncState(AsyncState state) {
            url = state.url;
            tint = state.tint;
            tintMode = state.tintMode;
            alpha = state.alpha;
            cf = state.cf;
            mChangingConfigurations = state.mChangingConfigurations;
            cachedBitmap = state.cachedBitmap;
        }

        @Override
        public Drawable newDrawable() {
            // Both overloads ignore Resources and pass this same state, so the new drawable shares
            // it.
            return new AsyncDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new AsyncDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations |
                    (drawableState != null ? drawableState.getChangingConfigurations() : 0);
        }
    }
}
