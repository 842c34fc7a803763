// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the
// members this app calls. Something drawn over the map that may take touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Draws the drawable with its bounds taken relative to (x, y); the shadow pass draws nothing. */
    protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
        if (shadow)
            return;
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }
}
