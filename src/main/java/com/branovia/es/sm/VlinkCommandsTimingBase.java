package com.branovia.es.sm;

import java.util.Date;

/**
 * maintain information related to command communication with a VM.
 */
public class VlinkCommandsTimingBase implements RequestState.RequestTiming {

    private static final long serialVersionUID = 7251729841681966297L;

    /** Start time of the current communication period (reset when the period ends) */
    private Date currentCommunicationStart = null;

    /** start time of the first communication period for the command */
    private Date commandComunicationStart = null;

    /** accumulated duration of the finished communication periods */
    private long communicationDuration = 0L;

    @Override
    public void communicationProcessStart() {
        // A new period opens only if none is open, so repeated start calls do not reset the clock.
        if (null == currentCommunicationStart) {
            currentCommunicationStart = new Date();
        }

        // Fixed at the first period's start and never cleared afterwards.
        if (null == commandComunicationStart) {
            commandComunicationStart = currentCommunicationStart;
        }
    }

    @Override
    public void communicationProcessEnd() {
        // With no open period, this adds 0.
        communicationDuration += calcTimeDiff(currentCommunicationStart);
        currentCommunicationStart = null;
    }

    @Override
    public long getTotalCommunicationAndDelayTimeInMili() {
        // calc also current comms time
        long lastPeriodDuration = calcTimeDiff(currentCommunicationStart);

        return lastPeriodDuration + communicationDuration;
    }

    private static long calcTimeDiff(Date bookmark) {
        // A null bookmark (no open period) contributes 0 ms.
        if (bookmark == null) {
            return 0L;
        }
        Date now = new Date();
        return now.getTime() - bookmark.getTime();
    }
}
