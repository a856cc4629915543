package fi.selbenix.common.urldownload;

/**
 * Marker type that only appears in the signature of a
 * {@link fi.selbenix.common.urldownload.SpeedTracker.DataPoint} constructor.
 */
public abstract class SpeedTrackerDataPointMarker {
}
