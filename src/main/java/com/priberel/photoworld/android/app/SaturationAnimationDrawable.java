package com.priberel.photoworld.android.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that wraps the original, but changes its saturation level from
 * zero to 100% and back again.
 */
public class SaturationAnimationDrawable extends Drawable implements Runnable {

    Drawable mWrapped;
    ColorMatrix mColorMatrix;
    long mDuration;
    long mTimeStarted;
    
    final static int DEFAULT_DURATION = 1000; 
    
    public SaturationAnimationDrawable(Drawable drawable) {
        mWrapped = drawable;
        mColorMatrix = new ColorMatrix();
        mDuration = DEFAULT_DURATION;
        reset();
    }
    
    @Override
    public void draw(Canvas canvas) {
        long timeCurrent = System.currentTimeMillis();
        
        // get total run count so far - if it is even, fade up, otherwise
        // fade down.
        boolean isOddPass = ((timeCurrent - mTimeStarted) / mDuration)
            % 2 == 0 ? false : true;
        // get progress in the current pass
        long curPassProgress = (timeCurrent - mTimeStarted) % mDuration;
        
        // apply the progress as saturation value: rising from 0 when
        // fading up, falling from 1 when fading down.
        mColorMatrix.setSaturation(
            Math.abs(
                (float) curPassProgress / mDuration * 1f  + (isOddPass ? -1 : 0)));
        // A new filter is built on every frame from the current matrix.
        mWrapped.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
        mWrapped.draw(canvas);
        
        // We are not driven by an Animation, so request a re-draw.
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return mWrapped.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        mWrapped.setAlpha(alpha);
    }

    // We're applying our own filters, ignore any given.
    @Override
    public void setColorFilter(ColorFilter cf) { }

    @Override
    public int getIntrinsicWidth() {
        return mWrapped.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mWrapped.getIntrinsicHeight();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mWrapped.setBounds(bounds);
    }

    /**
     * Implements the Runnable interface; does nothing.
     */
    @Override
    public void run() {
        
    }
    
    /**
     * Restarts the cycle at saturation 0, rising.
     */
    public void reset() {
        mTimeStarted = System.currentTimeMillis();
    }
    
    /**
     * Change the length of the animation.
     */
    public void setDuration(long durationMillis) {
        mDuration = durationMillis;
    }

    public long getDuration() {
        return mDuration;
    }
 
}
