// Stand-in for the host's Service entity (EAM_SERVICE): a service on a server, with its response-time flags.
package org.hyperic.hq.appdef.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.ServiceValue;
import org.hyperic.hq.authz.server.session.Resource;

@Entity
@Table(name = "EAM_SERVICE")
public class Service {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @ManyToOne
    @JoinColumn(name = "SERVER_ID")
    private Server server;

    @ManyToOne
    @JoinColumn(name = "SERVICE_TYPE_ID")
    private ServiceType serviceType;

    /** Its Resource in EAM_RESOURCE: type 305, INSTANCE_ID = this id. */
    @OneToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @Column(name = "SERVICE_RT", nullable = false)
    private boolean serviceRt;

    @Column(name = "ENDUSER_RT", nullable = false)
    private boolean endUserRt;

    public Service() {
    }

    public Service(String name, Server server, ServiceType serviceType) {
        this.name = name;
        this.server = server;
        this.serviceType = serviceType;
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public Server getServer() { return server; }
    public ServiceType getServiceType() { return serviceType; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public boolean isServiceRt() { return serviceRt; }
    public void setServiceRt(boolean serviceRt) { this.serviceRt = serviceRt; }
    public boolean isEndUserRt() { return endUserRt; }
    public void setEndUserRt(boolean endUserRt) { this.endUserRt = endUserRt; }

    public AppdefEntityID getEntityId() {
        return new AppdefEntityID(AppdefEntityConstants.APPDEF_TYPE_SERVICE, id);
    }

    public ServiceValue getServiceValue() {
        return new ServiceValue(this);
    }

    public String toString() {
        return "Service[" + id + ", " + name + "]";
    }
}
