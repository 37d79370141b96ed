// Stand-in for the host's BaselineChangeEvent: a measurement's baseline was set.
package org.hyperic.hq.measurement.ext;

import org.hyperic.hq.events.AbstractEvent;

public class BaselineChangeEvent extends AbstractEvent {

    private final Double mean;
    private final Double minExpectedVal;
    private final Double maxExpectedVal;

    public BaselineChangeEvent(Integer mid, Double mean, Double min, Double max) {
        setInstanceId(mid);
        this.mean = mean;
        this.minExpectedVal = min;
        this.maxExpectedVal = max;
    }

    public Double getMean() { return mean; }
    public Double getMinExpectedVal() { return minExpectedVal; }
    public Double getMaxExpectedVal() { return maxExpectedVal; }
}
