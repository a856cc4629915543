package fi.selbenix.ads;

/**
 * Takes analytics events for storing and upload.
 */
interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
