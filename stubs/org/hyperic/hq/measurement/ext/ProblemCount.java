// Stand-in for the host's ProblemCount: how many problems of one type a measurement had.
package org.hyperic.hq.measurement.ext;

public class ProblemCount {

    private final Integer metricId;
    private final int problemType;
    private final int count;

    /** problemType: 1 alerts fired, 2 values over the expected maximum, 3 under the minimum. */
    public ProblemCount(Integer metricId, int problemType, int count) {
        this.metricId = metricId;
        this.problemType = problemType;
        this.count = count;
    }

    public Integer getMetricId() { return metricId; }
    public int getProblemType() { return problemType; }
    public int getCount() { return count; }
}
