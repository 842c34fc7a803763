// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the
// members this app calls. Moves and zooms its MapView, without animation.
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }
}
