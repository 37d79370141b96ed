// Stand-in for the host's Alert entity (EAM_ALERT): one firing of an alert definition.
package org.hyperic.hq.events.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_ALERT")
public class Alert {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "ALERT_DEFINITION_ID", nullable = false)
    private AlertDefinition alertDefinition;

    @Column(name = "CTIME", nullable = false)
    private long ctime;

    @Column(name = "FIXED", nullable = false)
    private boolean fixed;

    public Integer getId() { return id; }
    public AlertDefinition getAlertDefinition() { return alertDefinition; }
    public long getCtime() { return ctime; }
    public boolean isFixed() { return fixed; }
}
