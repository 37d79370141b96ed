// Stand-in for the host's Operation entity (EAM_OPERATION): a named permission on a resource type.
package org.hyperic.hq.authz.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_OPERATION")
public class Operation {

    @Id
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_TYPE_ID")
    private ResourceType resourceType;

    public Integer getId() { return id; }
    public String getName() { return name; }
    public ResourceType getResourceType() { return resourceType; }

    public boolean equals(Object o) {
        return o instanceof Operation && id != null && id.equals(((Operation) o).getId());
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return "Operation[" + id + ", " + name + "]";
    }
}
