// Stand-in for the host's GroupMember entity (EAM_RES_GRP_RES_MAP): a resource in a group.
package org.hyperic.hq.authz.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "EAM_RES_GRP_RES_MAP")
public class GroupMember {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_GROUP_ID", nullable = false)
    private ResourceGroup group;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_ID", nullable = false)
    @OnDelete(action = OnDeleteAction.CASCADE) // a removed resource leaves its groups, the root group too
    private Resource resource;

    @Column(name = "ENTRY_TIME")
    private long entryTime;

    public GroupMember() {
    }

    public GroupMember(ResourceGroup group, Resource resource) {
        this.group = group;
        this.resource = resource;
        this.entryTime = System.currentTimeMillis();
    }

    public Integer getId() { return id; }
    public ResourceGroup getGroup() { return group; }
    public Resource getResource() { return resource; }
    public long getEntryTime() { return entryTime; }
}
