/*
 * Holds arrival data for one bus line at a stop: its number as both text and int, its name and
 * destination, and the next two arrivals, each as short text, verbose text and minutes away. The
 * identifying fields busNumberInt, busNumber and busName are fixed by the constructor. The arrival
 * fields and busTravelsTo have setters, so an existing entry can be refreshed in place. compareTo
 * orders entries by busNumberInt, so sorting puts route 2 before route 11, where a string sort of
 * busNumber would put "11" first.
 */
package com.melvezo.brantfordtransit.models;

import android.support.annotation.NonNull;

public class BusTimeInfo implements Comparable {

    /**
     * Numeric form of the bus number, read by compareTo for ordering; busNumber is the text form.
     */
    private int busNumberInt;
    private String busNumber;
    private String busName;
    private String busFirstTimeAway;
    private String busSecondTimeAway;
    private String busFirstTimeAwayVerbose;
    private String busSecondTimeAwayVerbose;
    /**
     * Minutes until the first and second arrivals, kept as doubles beside the display strings
     * above.
     */
    private double busFirstMinutesAway;
    private double busSecondMinutesAway;
    private String busTravelsTo;

    public BusTimeInfo() {
    }

    public BusTimeInfo(int busNumberInt, String busNumber, String busName, String busFirstTimeAway, String busSecondTimeAway,
                       String busFirstTimeAwayVerbose, String busSecondTimeAwayVerbose, double busFirstMinutesAway,
                       double busSecondMinutesAway, String busTravelsTo) {
        this.busNumberInt = busNumberInt;
        this.busNumber = busNumber;
        this.busName = busName;
        this.busFirstTimeAway = busFirstTimeAway;
        this.busSecondTimeAway = busSecondTimeAway;
        this.busFirstTimeAwayVerbose = busFirstTimeAwayVerbose;
        this.busSecondTimeAwayVerbose = busSecondTimeAwayVerbose;
        this.busFirstMinutesAway = busFirstMinutesAway;
        this.busSecondMinutesAway = busSecondMinutesAway;
        this.busTravelsTo = busTravelsTo;
    }

    public int getBusNumberInt() {
        return busNumberInt;
    }

    public String getBusNumber() {
        return busNumber;
    }

    public String getBusName() {
        return busName;
    }

    public String getBusFirstTimeAway() {
        return busFirstTimeAway;
    }

    public void setBusFirstTimeAway(String busFirstTimeAway) {
        this.busFirstTimeAway = busFirstTimeAway;
    }

    public String getBusSecondTimeAway() {
        return busSecondTimeAway;
    }

    public void setBusSecondTimeAway(String busSecondTimeAway) {
        this.busSecondTimeAway = busSecondTimeAway;
    }

    public String getBusFirstTimeAwayVerbose() {
        return busFirstTimeAwayVerbose;
    }

    public void setBusFirstTimeAwayVerbose(String busFirstTimeAwayVerbose) {
        this.busFirstTimeAwayVerbose = busFirstTimeAwayVerbose;
    }

    public String getBusSecondTimeAwayVerbose() {
        return busSecondTimeAwayVerbose;
    }

    public void setBusSecondTimeAwayVerbose(String busSecondTimeAwayVerbose) {
        this.busSecondTimeAwayVerbose = busSecondTimeAwayVerbose;
    }

    public double getBusFirstMinutesAway() {
        return busFirstMinutesAway;
    }

    public void setBusFirstMinutesAway(double busFirstMinutesAway) {
        this.busFirstMinutesAway = busFirstMinutesAway;
    }

    public double getBusSecondMinutesAway() {
        return busSecondMinutesAway;
    }

    public void setBusSecondMinutesAway(double busSecondMinutesAway) {
        this.busSecondMinutesAway = busSecondMinutesAway;
    }

    public String getBusTravelsTo() {
        return busTravelsTo;
    }

    public void setBusTravelsTo(String busTravelsTo) {
        this.busTravelsTo = busTravelsTo;
    }

    /**
     * Raw Comparable hands the argument over as Object; the cast throws ClassCastException if it
     * is not a BusTimeInfo. Double.compare on the widened ints sorts ascending by busNumberInt,
     * and equal numbers return 0, so entries for the same route tie.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        BusTimeInfo busTimeInfo = (BusTimeInfo) o;
        return Double.compare(this.getBusNumberInt(), busTimeInfo.getBusNumberInt());
    }
}
