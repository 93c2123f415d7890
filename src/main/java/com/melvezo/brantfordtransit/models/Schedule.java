package com.melvezo.brantfordtransit.models;

/**
 * Title plus the int scheduleNumberOfRoots for one schedule, both set only through the
 * constructor.
 */
public class Schedule {

    private String scheduleTitle;
    private int scheduleNumberOfRoots;

    public Schedule() {
    }

    public Schedule(String scheduleTitle, int scheduleNumberOfRoots) {
        this.scheduleTitle = scheduleTitle;
        this.scheduleNumberOfRoots = scheduleNumberOfRoots;
    }

    public String getScheduleTitle() {
        return scheduleTitle;
    }

    public int getScheduleNumberOfRoots() {
        return scheduleNumberOfRoots;
    }

}
