// Stand-in for the host's AppdefGroupValue: a group's value with the appdef ids of its members.
package org.hyperic.hq.appdef.shared;

import java.util.List;

public class AppdefGroupValue extends AppdefResourceValue {

    private final AppdefEntityID entityId;
    private final String name;
    private final AppdefResourceTypeValue memberType;
    private final List<AppdefEntityID> entries;

    public AppdefGroupValue(AppdefEntityID entityId, String name, AppdefResourceTypeValue memberType,
                            List<AppdefEntityID> entries) {
        this.entityId = entityId;
        this.name = name;
        this.memberType = memberType;
        this.entries = entries;
    }

    public AppdefEntityID getEntityId() { return entityId; }
    public String getName() { return name; }
    public AppdefResourceTypeValue getAppdefResourceTypeValue() { return memberType; }
    public List<AppdefEntityID> getAppdefGroupEntries() { return entries; }
}
