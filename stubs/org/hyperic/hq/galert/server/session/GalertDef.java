// Stand-in for the host's GalertDef entity (EAM_GALERT_DEFS): an alert definition on a group.
package org.hyperic.hq.galert.server.session;

import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.escalation.server.session.Escalation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_GALERT_DEFS")
public class GalertDef {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "GROUP_ID")
    private ResourceGroup group;

    @Column(name = "SEVERITY")
    private Integer severityEnum;

    @ManyToOne
    @JoinColumn(name = "ESCALATION_ID")
    private Escalation escalation;

    public Integer getId() { return id; }
    public ResourceGroup getGroup() { return group; }
    public Integer getSeverityEnum() { return severityEnum; }
    public Escalation getEscalation() { return escalation; }
}
