package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of byte values over time and computes the download speed from them.
 * <p>
 * Data points are kept only within a time window ({@code mTimeWindowDuration}, in seconds);
 * older data points are discarded. Data points arriving closer than the minimum time delta
 * ({@code mMinimumTimeDelta}, in seconds) to the last one are ignored.
 * This class is not thread safe.
 */
public class SpeedTracker {
    /* For readability, define a value for the number of milliseconds in one second. */
    private static final double TIMESTAMP_TO_SECONDS = 1000.0;

    private List<DataPoint> mDataPoints = new ArrayList<>();
    private double mTimeWindowDuration = 2.0; // Default of two seconds.
    private double mMinimumTimeDelta = 0.1;  // Default of 100 ms.

    /**
     * Adds a data point with the current elapsed realtime. Data points that are too close to the
     * last one, out of order or with a decreasing byte count are rejected, and data points older
     * than the time window are discarded.
     *
     * @param currentByteValue the current byte value.
     */
    public void addCurrentByteCount(long currentByteValue) {
        // Use the time since boot.
        long currentTimestamp = SystemClock.elapsedRealtime();
        addCurrentByteCount(currentByteValue, currentTimestamp);
    }

    /**
     * Returns the current speed in bytes per second, computed from the oldest and newest
     * data points still recorded. Returns 0 if fewer than two data points are known or the
     * data looks inconsistent.
     *
     * @return the average number of bytes per second between the first and the last data point.
     */
    public double getCurrentSpeed() {
        // We need at least two data points to calculate a speed.
        if (mDataPoints.size() < 2) {
            return 0.0;
        }

        final DataPoint oldestDataPoint = mDataPoints.get(0);
        final DataPoint newestDataPoint = mDataPoints.get(mDataPoints.size() - 1);
        final double timeDelta = newestDataPoint.getTimestamp() - oldestDataPoint.getTimestamp();
        if (timeDelta < 0) {
            Log.warn("Suspicious speed duration " + timeDelta);
            // A zero time delta is not caught here, because two points are always at least the
            // minimum delta apart when they are added.
            return 0.0;
        }
        final double bytesDelta = newestDataPoint.getByteValue() - oldestDataPoint.getByteValue();
        if (bytesDelta < 0) {
            Log.warn("Suspicious byte delta " + bytesDelta);
            return 0.0;
        }
        // Timestamps are in milliseconds: 5000 bytes over a 2000 ms span gives 5000 / 2.0 = 2500
        // bytes per second.
        return bytesDelta / (timeDelta / TIMESTAMP_TO_SECONDS);
    }

    /**
     * Removes all recorded data points.
     */
    public void reset() {
        mDataPoints.clear();
    }

    /**
     * Sets the minimum time delta, in seconds, between two recorded data points.
     *
     * @param minimumTimeDeltaDouble the delta to use.
     */
    public void setMinimumTimeDelta(double minimumTimeDeltaDouble) {
        mMinimumTimeDelta = minimumTimeDeltaDouble;
    }

    /**
     * The timeWindowDuration indicates the duration of time, in seconds, before the last data
     * point. Data points older than that are discarded.
     *
     * @param timeWindowSeconds the window duration in seconds.
     */
    public void setTimeWindowDuration(double timeWindowSeconds) {
        this.mTimeWindowDuration = timeWindowSeconds;
    }

    private void addCurrentByteCount(long currentByteValue, long currentTimestamp) {
        final DataPoint lastKnownDataPoint = (mDataPoints.size() > 0 ? mDataPoints.get(mDataPoints.size() - 1) : null);

        // Ignore data points that come in too quickly.
        final double interval = (lastKnownDataPoint != null ? (currentTimestamp - lastKnownDataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS : 0.0);
        // The first point is always accepted. Later points closer to the previous one than the
        // minimum delta are dropped silently.
        if (lastKnownDataPoint == null || interval >= mMinimumTimeDelta) {
            // Sanitize input.
            if (lastKnownDataPoint != null && currentTimestamp < lastKnownDataPoint.getTimestamp()) {
                // Rejected points leave the list unchanged, so a stale or decreasing reading never
                // replaces the last good one.
                Log.error("Timestamp wasn't in ascending order");
                // Do not process this at all.
            } else if (lastKnownDataPoint != null && currentByteValue < lastKnownDataPoint.getByteValue()) {
                Log.error("Byte count cannot decrease");
                // Do not process this.
            } else {
                // Add the new data point and remove old data points.
                DataPoint currentDataPoint = new DataPoint(currentTimestamp, currentByteValue, null);
                // The new point has age 0, so it is never removed and the list never empties after
                // an add.
                mDataPoints.add(currentDataPoint);
                final List<DataPoint> dataPointsToRemove = new ArrayList<>();
                // The list is in ascending timestamp order, so the scan stops at the first point
                // inside the window. For example, with a 2 s window, a point 2.5 s old is removed
                // and one 1.9 s old stops the scan.
                for (final DataPoint oldDataPoint : mDataPoints) {
                    final double ageInSeconds = (currentTimestamp - oldDataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS;
                    if (ageInSeconds > mTimeWindowDuration) {
                        dataPointsToRemove.add(oldDataPoint);
                    } else {
                        break; // We hit the first good timestamp.
                    }
                }
                // Remove all old data points.
                mDataPoints.removeAll(dataPointsToRemove);
            }
        }
    }

    /**
     * Data point in the SpeedTracker that contains the byte value and the timestamp when the
     * byte value was added.
     */
    public class DataPoint {
        private long mTimestampMillis;
        private long mByteValue;

        /**
         * The marker is ignored. It only makes this public signature differ from the private
         * two-argument constructor.
         */
        public DataPoint(long timestamp, long byteValue, SpeedTrackerDataPointMarker marker) {
            this(timestamp, byteValue);
        }

        /**
         * Gets the byte value in the data point.
         *
         * @return the number of bytes.
         */
        public long getByteValue() {
            return mByteValue;
        }

        /**
         * Gets the timestamp, in milliseconds, at which the data point was added to the SpeedTracker.
         *
         * @return the timestamp of the data point.
         */
        public long getTimestamp() {
            return mTimestampMillis;
        }

        private DataPoint(long timestamp, long byteValue) {
            // elapsedRealtime is always positive, so this rejects only timestamps passed in
            // explicitly.
            if (timestamp <= 0) {
                throw new IllegalArgumentException("Timestamp must be positive");
            }
            if (byteValue < 0) {
                throw new IllegalArgumentException("Byte value must be non-negative");
            }
            this.mTimestampMillis = timestamp;
            this.mByteValue = byteValue;
        }
    }
}
