// Stand-in for the host's ResourceType entity (EAM_RESOURCE_TYPE): platform, server, group, ...
package org.hyperic.hq.authz.server.session;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_RESOURCE_TYPE")
public class ResourceType {

    @Id
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME", unique = true)
    private String name;

    @Column(name = "FSYSTEM", nullable = false)
    private boolean system;

    @OneToMany(mappedBy = "resourceType")
    private Collection<Operation> operations = new ArrayList<>();

    public Integer getId() { return id; }
    public String getName() { return name; }
    public boolean isSystem() { return system; }
    public Collection<Operation> getOperations() { return operations; }

    /** The appdef type of this resource type: 1 platform, 2 server, 3 service, 4 application, 5 group. */
    public int getAppdefType() {
        switch (id) {
            case 301: return 1;
            case 303: return 2;
            case 305: return 3;
            case 308: return 4;
            case 3: return 5;
            default: throw new IllegalArgumentException("No appdef type for " + this);
        }
    }

    public boolean equals(Object o) {
        return o instanceof ResourceType && id != null && id.equals(((ResourceType) o).getId());
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return "ResourceType[" + id + ", " + name + "]";
    }
}
