// Stand-in for the host's Platform entity (EAM_PLATFORM): a machine, with its Resource (type 301,
// INSTANCE_ID = platform id), its agent and its network interfaces.
package org.hyperic.hq.appdef.server.session;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.Ip;
import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.PlatformValue;
import org.hyperic.hq.authz.server.session.Resource;

@Entity
@Table(name = "EAM_PLATFORM")
public class Platform {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "FQDN")
    private String fqdn;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @ManyToOne
    @JoinColumn(name = "AGENT_ID")
    private Agent agent;

    @OneToMany(mappedBy = "platform", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private Collection<Ip> ips = new ArrayList<>();

    public Integer getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFqdn() { return fqdn; }
    public void setFqdn(String fqdn) { this.fqdn = fqdn; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public Agent getAgent() { return agent; }
    public void setAgent(Agent agent) { this.agent = agent; }
    public Collection<Ip> getIps() { return ips; }

    public AppdefEntityID getEntityId() {
        return new AppdefEntityID(AppdefEntityConstants.APPDEF_TYPE_PLATFORM, id);
    }

    /** A copy of the platform as it is now; later changes to the platform don't reach it. */
    public PlatformValue getPlatformValue() {
        // This stub copies only the id, name, FQDN and IP values, while the host's PlatformValue
        // also carries further fields such as the description and CPU count.
        PlatformValue v = new PlatformValue();
        v.setId(id);
        v.setName(name);
        v.setFqdn(fqdn);
        for (Ip ip : ips) {
            v.addIpValue(ip.getIpValue());
        }
        return v;
    }
}
