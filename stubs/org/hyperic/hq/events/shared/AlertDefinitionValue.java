// Stand-in for the host's AlertDefinitionValue: the fields of an alert definition to create.
package org.hyperic.hq.events.shared;

public class AlertDefinitionValue {

    private String name;
    private int appdefType;
    private int appdefId;
    private int priority;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAppdefType() { return appdefType; }
    public void setAppdefType(int appdefType) { this.appdefType = appdefType; }
    public int getAppdefId() { return appdefId; }
    public void setAppdefId(int appdefId) { this.appdefId = appdefId; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
}
