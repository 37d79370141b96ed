// Stand-in for the host's zevent: a resource got another owner.
package org.hyperic.hq.bizapp.server.session;

import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public class ResourceOwnerChangedZevent extends Zevent {

    private final Integer resourceId;
    private final Integer oldOwnerId;
    private final Integer newOwnerId;

    public ResourceOwnerChangedZevent(Integer resourceId, Integer oldOwnerId, Integer newOwnerId) {
        super(new ZeventSourceId() {}, new ZeventPayload() {});
        this.resourceId = resourceId;
        this.oldOwnerId = oldOwnerId;
        this.newOwnerId = newOwnerId;
    }

    public Integer getResourceId() { return resourceId; }
    public Integer getOldOwnerID() { return oldOwnerId; }
    public Integer getNewOwnerID() { return newOwnerId; }
}
