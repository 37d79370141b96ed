// Stand-in for the host's MeasurementEvent: a new value of one measurement.
package org.hyperic.hq.measurement.ext;

import org.hyperic.hq.events.AbstractEvent;
import org.hyperic.hq.events.AbstractEvent;
import org.hyperic.hq.product.MetricValue;

public class MeasurementEvent extends AbstractEvent {

    private final MetricValue value;

    /** instanceId is the measurement id; the event takes the value's time. */
    public MeasurementEvent(Integer instanceId, MetricValue value) {
        this.value = value;
        setInstanceId(instanceId);
        setTimestamp(value.getTimestamp());
    }

    public MetricValue getValue() { return value; }

    public String toString() {
        return "MeasurementEvent[measurement=" + getInstanceId() + ", value=" + value.getValue() + ", time=" + getTimestamp() + "]";
    }
}
