// Stand-in for the host's EscalationState entity (EAM_ESCALATION_STATE): an alert under escalation.
package org.hyperic.hq.escalation.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_ESCALATION_STATE")
public class EscalationState {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "ALERT_ID")
    private Integer alertId;

    @Column(name = "ALERT_DEF_ID")
    private Integer alertDefinitionId;

    public Integer getId() { return id; }
    public Integer getAlertId() { return alertId; }
    public Integer getAlertDefinitionId() { return alertDefinitionId; }
}
