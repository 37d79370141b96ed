// Stand-in for the host's MetricValue: one metric value at a time.
package org.hyperic.hq.product;

import java.io.Serializable;

public class MetricValue implements Serializable {

    private final double value;
    private final long timestamp;

    public MetricValue(double value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public double getValue() { return value; }
    public Double getObjectValue() { return Double.valueOf(value); }
    public long getTimestamp() { return timestamp; }
}
