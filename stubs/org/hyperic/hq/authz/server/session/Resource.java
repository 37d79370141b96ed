// Stand-in for the host's Resource entity (EAM_RESOURCE): every managed thing has one.
package org.hyperic.hq.authz.server.session;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_RESOURCE")
public class Resource {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_TYPE_ID")
    private ResourceType resourceType;

    @Column(name = "INSTANCE_ID")
    private Integer instanceId;

    @ManyToOne
    @JoinColumn(name = "SUBJECT_ID")
    private AuthzSubject owner;

    @ManyToOne
    @JoinColumn(name = "PROTO_ID")
    private Resource prototype;

    @Column(name = "NAME", length = 500)
    private String name;

    @Column(name = "SORT_NAME", length = 500)
    private String sortName;

    @Column(name = "FSYSTEM", nullable = false)
    private boolean system;

    @Column(name = "MTIME")
    private Long mtime;

    @OneToMany(mappedBy = "resource")
    private Collection<GroupMember> groupBag = new ArrayList<>();

    /** Edges that lead to this resource (their "to" end). */
    @OneToMany(mappedBy = "to")
    private Collection<ResourceEdge> toEdges = new ArrayList<>();

    public Resource() {
    }

    public Resource(ResourceType type, Resource prototype, String name, AuthzSubject owner,
                    Integer instanceId, boolean system) {
        this.resourceType = type;
        this.prototype = prototype;
        setName(name);
        this.owner = owner;
        this.instanceId = instanceId;
        this.system = system;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public ResourceType getResourceType() { return resourceType; }
    public void setResourceType(ResourceType resourceType) { this.resourceType = resourceType; }
    public Integer getInstanceId() { return instanceId; }
    public void setInstanceId(Integer instanceId) { this.instanceId = instanceId; }
    public AuthzSubject getOwner() { return owner; }
    public void setOwner(AuthzSubject owner) { this.owner = owner; }
    public Resource getPrototype() { return prototype; }
    public void setPrototype(Resource prototype) { this.prototype = prototype; }
    public String getName() { return name; }
    public void setName(String name) {
        this.name = name;
        this.sortName = name == null ? null : name.toUpperCase();
    }
    public String getSortName() { return sortName; }
    public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
    public Collection<GroupMember> getGroupBag() { return groupBag; }
    public Collection<ResourceEdge> getToEdges() { return toEdges; }

    /** Stamps the resource as modified now, so its row is written again. */
    public void markDirty() { mtime = System.currentTimeMillis(); }

    /** A resource whose type has been cleared is waiting for its asynchronous removal. */
    public boolean isInAsyncDeleteState() {
        return resourceType == null;
    }

    public boolean equals(Object o) {
        return o instanceof Resource && id != null && id.equals(((Resource) o).getId());
    }

    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public String toString() {
        return "Resource[" + id + ", " + name + "]";
    }
}
