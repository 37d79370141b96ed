// Stand-in for the host's ResourceRelation entity (EAM_RESOURCE_RELATION): the kind of a resource edge.
package org.hyperic.hq.authz.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_RESOURCE_RELATION")
public class ResourceRelation {

    @Id
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "IS_HIER", nullable = false)
    private boolean hierarchical;

    public Integer getId() { return id; }
    public String getName() { return name; }
    public boolean isHierarchical() { return hierarchical; }
}
