/*
 * Describes one bus route as listed and mapped: number and name for the list row, a map center and
 * zoom level, a selected stop number, and the names of two files for the route's stops and its
 * polyline coordinates. Values are set only by the full constructor and read through getters; the
 * no-argument constructor leaves every field null or zero.
 */
package com.melvezo.brantfordtransit.models;

import com.google.android.gms.maps.model.LatLng;

public class Route {

    private String routeNumber;
    private String routeName;
    private LatLng routeCenterPosition;
    /**
     * Passed unchanged into the map fragment's arguments; the routes list in RoutesFragment sets
     * 12 or 13.
     */
    private int routeMapZoomLevel;
    private String selectedBusStopNumber;
    private String routeBusStopsFile;
    private String routePolylineCoordinatesFile;

    public Route() {
    }

    public Route(String routeNumber, String routeName, LatLng routeCenterPosition, int routeMapZoomLevel, String selectedBusStopNumber, String routeBusStopsFile, String routePolylineCoordinatesFile) {
        this.routeNumber = routeNumber;
        this.routeName = routeName;
        this.routeCenterPosition = routeCenterPosition;
        this.routeMapZoomLevel = routeMapZoomLevel;
        this.selectedBusStopNumber = selectedBusStopNumber;
        this.routeBusStopsFile = routeBusStopsFile;
        this.routePolylineCoordinatesFile = routePolylineCoordinatesFile;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public String getRouteName() {
        return routeName;
    }

    public LatLng getRouteCenterPosition() {
        return routeCenterPosition;
    }

    public int getRouteMapZoomLevel() {
        return routeMapZoomLevel;
    }

    public String getSelectedBusStopNumber() {
        return selectedBusStopNumber;
    }

    public String getRouteBusStopsFile() {
        return routeBusStopsFile;
    }

    public String getRoutePolylineCoordinatesFile() {
        return routePolylineCoordinatesFile;
    }
}
