/*
 * Gives the current system time as a new Date on each call.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;

import java.util.Date;

/**
 * The wall clock.
 */
class NormalClock implements Clock {
    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}
