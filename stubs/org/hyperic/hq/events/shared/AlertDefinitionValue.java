// Stand-in for the host's AlertDefinitionValue: the fields of an alert definition to create.
package org.hyperic.hq.events.shared;

public class AlertDefinitionValue {

    private String name;
    private int appdefType;
    private int appdefId;
    private int priority;
    /** The condition: the measurement's value compared with the threshold (none when null). */
    private Integer measurementId;
    private String comparator;
    private double threshold;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAppdefType() { return appdefType; }
    public void setAppdefType(int appdefType) { this.appdefType = appdefType; }
    public int getAppdefId() { return appdefId; }
    public void setAppdefId(int appdefId) { this.appdefId = appdefId; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public Integer getMeasurementId() { return measurementId; }
    public String getComparator() { return comparator; }
    public double getThreshold() { return threshold; }

    public void setCondition(Integer measurementId, String comparator, double threshold) {
        this.measurementId = measurementId;
        this.comparator = comparator;
        this.threshold = threshold;
    }
}
