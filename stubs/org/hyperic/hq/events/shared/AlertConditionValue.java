// Stand-in for the host's AlertConditionValue: one condition of an alert definition.
package org.hyperic.hq.events.shared;

public class AlertConditionValue {

    private int type;
    private Integer measurementId;
    private String comparator;
    private double threshold;
    private String option;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public Integer getMeasurementId() { return measurementId; }
    public void setMeasurementId(Integer measurementId) { this.measurementId = measurementId; }
    public String getComparator() { return comparator; }
    public void setComparator(String comparator) { this.comparator = comparator; }
    public double getThreshold() { return threshold; }
    public void setThreshold(double threshold) { this.threshold = threshold; }
    public String getOption() { return option; }
    public void setOption(String option) { this.option = option; }
}
