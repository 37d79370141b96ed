// Stand-in for the host's DataPoint: one value of one measurement at one time.
package org.hyperic.hq.measurement.server.session;

public class DataPoint {

    private final Integer measurementId;
    private final double value;
    private final long timestamp;

    public DataPoint(int measurementId, double value, long timestamp) {
        this.measurementId = measurementId;
        this.value = value;
        this.timestamp = timestamp;
    }

    public Integer getMeasurementId() { return measurementId; }
    public double getValue() { return value; }
    public long getTimestamp() { return timestamp; }
}
