// Stand-in for the host's AbstractEvent: an event about one instance (measurement id, ...).
package org.hyperic.hq.events;

import java.io.Serializable;

public abstract class AbstractEvent implements Serializable {

    private Integer instanceId;
    private long timestamp = System.currentTimeMillis();

    public Integer getInstanceId() { return instanceId; }
    public void setInstanceId(Integer instanceId) { this.instanceId = instanceId; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
