// Stand-in for Google Maps' Polygon: keeps its corners, fill, tag and whether it takes taps.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final PolygonOptions options;
    private boolean clickable;
    private Object tag;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.points; }

    public int getFillColor() { return options.fillColor; }

    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public boolean isClickable() { return clickable; }

    public void setTag(Object tag) { this.tag = tag; }

    public Object getTag() { return tag; }
}
