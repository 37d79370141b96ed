// Stand-in for the host's zevent: a resource's name or config changed.
package org.hyperic.hq.appdef.server.session;

import org.hyperic.hq.bizapp.shared.AllConfigResponses;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public class ResourceContentChangedZevent extends Zevent {

    private final Integer resourceId;
    private final String oldName;
    private final String resourceName;
    private final AllConfigResponses allConfigs;

    /** oldName and resourceName are the names before and after; allConfigs the new config, or null. */
    public ResourceContentChangedZevent(Integer resourceId, String oldName, String resourceName,
                                        AllConfigResponses allConfigs) {
        super(new ZeventSourceId() {}, new ZeventPayload() {});
        this.resourceId = resourceId;
        this.oldName = oldName;
        this.resourceName = resourceName;
        this.allConfigs = allConfigs;
    }

    public Integer getResourceID() { return resourceId; }
    public String getOldName() { return oldName; }
    public String getResourceName() { return resourceName; }
    public AllConfigResponses getAllConfigs() { return allConfigs; }
}
