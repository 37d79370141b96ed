// Stand-in for the host's ServiceValue: a service's values as read from its entity.
package org.hyperic.hq.appdef.shared;

import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.server.session.Service;

public class ServiceValue extends AppdefResourceValue {

    private final AppdefEntityID entityId;
    private final String name;
    private final Server server;
    private final AppdefResourceTypeValue type;
    private final boolean serviceRt;
    private final boolean endUserRt;

    public ServiceValue(Service service) {
        this.entityId = service.getEntityId();
        this.name = service.getName();
        this.server = service.getServer();
        this.type = new AppdefResourceTypeValue(AppdefEntityConstants.APPDEF_TYPE_SERVICE,
            service.getServiceType().getId(), service.getServiceType().getName());
        this.serviceRt = service.isServiceRt();
        this.endUserRt = service.isEndUserRt();
    }

    public AppdefEntityID getEntityId() { return entityId; }
    public String getName() { return name; }
    public AppdefResourceTypeValue getAppdefResourceTypeValue() { return type; }
    public Server getServer() { return server; }
    public boolean getServiceRt() { return serviceRt; }
    public boolean getEndUserRt() { return endUserRt; }
}
