// Stand-in for Google Maps' Marker: keeps where it stands, what it shows and whether its info window is open.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() { return options.position; }

    public void setPosition(LatLng position) { options.position = position; }

    public void setSnippet(String snippet) { options.snippet = snippet; }

    public void setIcon(BitmapDescriptor icon) { options.icon = icon; }

    public String getTitle() { return options.title; }

    public String getSnippet() { return options.snippet; }

    public BitmapDescriptor getIcon() { return options.icon; }

    public void showInfoWindow() { infoWindowShown = true; }

    public boolean isInfoWindowShown() { return infoWindowShown; }
}
