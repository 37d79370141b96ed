// Stand-in for the host's AvailabilityMetricValue: an availability value and since when it holds.
package org.hyperic.hq.product;

public class AvailabilityMetricValue extends MetricValue {

    private final long startTime;

    /** value holds from startTime up to timestamp, the last time it was seen. */
    public AvailabilityMetricValue(double value, long startTime, long timestamp) {
        super(value, timestamp);
        this.startTime = startTime;
    }

    public long getStartTime() { return startTime; }
}
