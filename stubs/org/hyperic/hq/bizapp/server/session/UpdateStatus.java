// Stand-in for the host's UpdateStatus entity (EAM_UPDATE_STATUS): the last update-check answer.
package org.hyperic.hq.bizapp.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_UPDATE_STATUS")
public class UpdateStatus {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "REPORT", length = 4000)
    private String report = "";

    @Column(name = "UPMODE", nullable = false)
    private int mode;

    @Column(name = "IGNORED", nullable = false)
    private boolean ignored;

    public Integer getId() { return id; }
    public String getReport() { return report; }
    public void setReport(String report) { this.report = report; }
    public int getMode() { return mode; }
    public boolean isIgnored() { return ignored; }
}
