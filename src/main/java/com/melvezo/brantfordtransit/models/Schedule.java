package com.melvezo.brantfordtransit.models;

/**
 * Title plus the int scheduleNumberOfRoutes for one schedule, both set only through the
 * constructor.
 */
public class Schedule {

    private String scheduleTitle;
    private int scheduleNumberOfRoutes;

    public Schedule() {
    }

    public Schedule(String scheduleTitle, int scheduleNumberOfRoutes) {
        this.scheduleTitle = scheduleTitle;
        this.scheduleNumberOfRoutes = scheduleNumberOfRoutes;
    }

    public String getScheduleTitle() {
        return scheduleTitle;
    }

    public int getScheduleNumberOfRoutes() {
        return scheduleNumberOfRoutes;
    }

}
