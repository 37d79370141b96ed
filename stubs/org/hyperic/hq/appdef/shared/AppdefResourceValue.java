// Stand-in for the host's AppdefResourceValue: the value object of a platform, server, service or group.
package org.hyperic.hq.appdef.shared;

public abstract class AppdefResourceValue {

    public abstract AppdefEntityID getEntityId();

    public abstract String getName();

    public abstract AppdefResourceTypeValue getAppdefResourceTypeValue();

    public Integer getId() {
        return getEntityId().getId();
    }
}
