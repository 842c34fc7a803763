// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the
// members this app calls. Draws a plain background with its overlays on top, places points with
// a Web Mercator projection around its centre and zoom level, and hands touches and taps to the
// overlays, the topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final int TILE_SIZE = 256;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 4;
    private boolean mSatellite;
    private float mDownX, mDownY;

    private final Projection mProjection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null)
                out = new Point();
            out.set((int) Math.round(worldX(in) - worldX(mCenter) + getWidth() / 2.0),
                    (int) Math.round(worldY(in) - worldY(mCenter) + getHeight() / 2.0));
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double wx = worldX(mCenter) + x - getWidth() / 2.0;
            double wy = worldY(mCenter) + y - getHeight() / 2.0;
            double lng = wx / worldSize() * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
            return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
        }
    };

    /**
     * This stub ignores the API key, whereas the real MapView needs it to load map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, mZoom);
    }

    private double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize();
    }

    private double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        invalidate();
    }

    int setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return mZoom;
    }

    /**
     * This stub does nothing here, whereas the real MapView shows its built-in zoom buttons when
     * this is on.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putInt("map-lat", mCenter.getLatitudeE6());
        state.putInt("map-lng", mCenter.getLongitudeE6());
        state.putInt("map-zoom", mZoom);
    }

    public void onRestoreInstanceState(Bundle state) {
        mCenter = new GeoPoint(state.getInt("map-lat"), state.getInt("map-lng"));
        mZoom = state.getInt("map-zoom", mZoom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This stub draws only a flat colour, whereas the real MapView draws map or satellite
        // tiles beneath the overlays.
        canvas.drawColor(mSatellite ? Color.rgb(60, 80, 60) : Color.rgb(225, 235, 215));
        for (Overlay overlay : mOverlays)
            overlay.draw(canvas, this, true);
        for (Overlay overlay : mOverlays)
            overlay.draw(canvas, this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--)
            if (mOverlays.get(i).onTouchEvent(event, this))
                return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - mDownX) < 10 && Math.abs(event.getY() - mDownY) < 10) {
            GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--)
                if (mOverlays.get(i).onTap(p, this))
                    break;
        }
        return true;
    }
}
