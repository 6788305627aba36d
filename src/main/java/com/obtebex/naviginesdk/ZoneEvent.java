package com.obtebex.naviginesdk;

class ZoneEvent
{
    static final int ENTER = 0;        // Zone has just been entered
    static final int LEAVE = 1;        // Zone has just been left
    static final int LEAVE_BY_TIMEOUT  = 2; // Zone has just been left due to timeout

    ZoneEvent(int zoneId, int eventType)
    {
        this.zoneId = zoneId;
        this.eventType = eventType;
    }
    
    int zoneId;
    /**
     * Holds one of ENTER, LEAVE or LEAVE_BY_TIMEOUT.
     */
    int eventType;
};
