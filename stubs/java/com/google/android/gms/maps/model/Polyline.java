// Stand-in for Google Maps' Polyline: keeps the points of a line on the stand-in map, which the app may replace.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        points.addAll(options.getPoints());
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
    }
}
