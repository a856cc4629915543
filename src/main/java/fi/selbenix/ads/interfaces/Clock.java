package fi.selbenix.ads.interfaces;

import java.util.Date;

/**
 * Source of the current date.
 */
public interface Clock {
    Date getCurrentDate();
}
