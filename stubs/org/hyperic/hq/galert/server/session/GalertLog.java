// Stand-in for the host's GalertLog entity (EAM_GALERT_LOGS): a fired group alert.
package org.hyperic.hq.galert.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_GALERT_LOGS")
public class GalertLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "DEF_ID")
    private GalertDef alertDef;

    @Column(name = "TIMESTAMP")
    private long timestamp;

    @Column(name = "FIXED", nullable = false)
    private boolean fixed;

    public Integer getId() { return id; }
    public GalertDef getAlertDef() { return alertDef; }
    public long getTimestamp() { return timestamp; }
    public boolean isFixed() { return fixed; }
}
