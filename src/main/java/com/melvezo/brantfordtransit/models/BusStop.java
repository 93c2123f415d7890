/*
 * Holds one bus stop: a code, a name and a LatLng position, set only through the constructor and
 * read through getters; the no-argument constructor leaves all three null.
 */
package com.melvezo.brantfordtransit.models;

import com.google.android.gms.maps.model.LatLng;

public class BusStop {

    private String stopCode;
    private String stopName;
    private LatLng stopPosition;

    public BusStop() {
    }

    public BusStop(String stopCode, String stopName, LatLng stopPosition) {
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.stopPosition = stopPosition;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getStopName() {
        return stopName;
    }

    public LatLng getStopPosition() {
        return stopPosition;
    }

}
