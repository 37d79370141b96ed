// Stand-in for the host's ResourceEdge entity (EAM_RESOURCE_EDGE): a relation between resources.
package org.hyperic.hq.authz.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_RESOURCE_EDGE")
public class ResourceEdge {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "FROM_ID", nullable = false)
    private Resource from;

    @ManyToOne
    @JoinColumn(name = "TO_ID", nullable = false)
    private Resource to;

    @Column(name = "DISTANCE", nullable = false)
    private int distance;

    @Column(name = "REL_ID", nullable = false)
    private int relationId;

    /** The same REL_ID column read as the relation row, for HQL such as "e.relation.id". */
    @ManyToOne
    @JoinColumn(name = "REL_ID", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private ResourceRelation relation;

    public ResourceEdge() {
    }

    public ResourceEdge(Resource from, Resource to, int distance, int relationId) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.relationId = relationId;
    }

    public Integer getId() { return id; }
    public Resource getFrom() { return from; }
    public Resource getTo() { return to; }
    public int getDistance() { return distance; }
    public int getRelationId() { return relationId; }
    public ResourceRelation getRelation() { return relation; }
}
