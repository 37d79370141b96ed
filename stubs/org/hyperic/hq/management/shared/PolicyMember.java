// Stand-in for the host's PolicyMember entity (EAM_POLICY_MEMBER): binds a policy's resource to a group.
package org.hyperic.hq.management.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;

@Entity
@Table(name = "EAM_POLICY_MEMBER")
public class PolicyMember {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "CTIME")
    private long created;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @ManyToOne
    @JoinColumn(name = "GROUP_ID")
    private ResourceGroup resourceGroup;

    public Integer getId() { return id; }
    public long getCreated() { return created; }
    public void setCreated(long created) { this.created = created; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public ResourceGroup getResourceGroup() { return resourceGroup; }
    public void setResourceGroup(ResourceGroup resourceGroup) { this.resourceGroup = resourceGroup; }
}
