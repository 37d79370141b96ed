// Stand-in for the host's ResourceValue: a resource named by its type and instance id.
package org.hyperic.hq.authz.shared;

import org.hyperic.hq.authz.server.session.ResourceType;

public class ResourceValue {

    private ResourceType resourceType;
    private Integer instanceId;

    public ResourceValue() {
    }

    public ResourceValue(ResourceType resourceType, Integer instanceId) {
        this.resourceType = resourceType;
        this.instanceId = instanceId;
    }

    public ResourceType getResourceType() { return resourceType; }
    public void setResourceType(ResourceType resourceType) { this.resourceType = resourceType; }
    public Integer getInstanceId() { return instanceId; }
    public void setInstanceId(Integer instanceId) { this.instanceId = instanceId; }
}
