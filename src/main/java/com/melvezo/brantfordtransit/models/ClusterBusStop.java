/*
 * Adapts a bus stop to the Maps utility library's ClusterItem so stops can be grouped into
 * clusters on a map. The position is built once from the constructor's latitude and longitude, the
 * marker title joins code and name, and the snippet is a fixed prompt.
 */
package com.melvezo.brantfordtransit.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ClusterBusStop implements ClusterItem {
    private LatLng mPosition;
    private String stopCode;
    private String stopName;

    public ClusterBusStop() {
    }

    public ClusterBusStop(String stopCode, String stopName, Double lat, Double lng) {
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        // Code "101" and name "Main" give the title "(101) Main".
        return "(" + stopCode + ") " + stopName;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getStopName() {
        return stopName;
    }

    @Override
    public String getSnippet() {
        return "Tap for stop times";
    }
}
