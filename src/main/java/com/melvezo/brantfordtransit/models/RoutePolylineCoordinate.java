/*
 * One point of a route's drawn line: a latitude and longitude tagged with a pattern ID, set only
 * through the constructor; the no-argument constructor leaves the ID null and both coordinates
 * 0.0.
 */
package com.melvezo.brantfordtransit.models;

public class RoutePolylineCoordinate {

    private String patternID;
    private double latitude;
    private double longitude;

    public RoutePolylineCoordinate() {
    }

    public RoutePolylineCoordinate(String patternID, double latitude, double longitude) {
        this.patternID = patternID;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPatternID() {
        return patternID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
