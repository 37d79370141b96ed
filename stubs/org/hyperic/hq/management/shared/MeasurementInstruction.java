// Stand-in for the host's MeasurementInstruction entity: a policy's order to collect one metric template.
package org.hyperic.hq.management.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_MEASUREMENT_INSTRUCTION")
public class MeasurementInstruction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "POLICY_ID")
    private ManagementPolicy managementPolicy;

    @Column(name = "TEMPLATE_ID")
    private Integer templateId;

    @Column(name = "COLL_INTERVAL")
    private long interval;

    public MeasurementInstruction() {
    }

    public MeasurementInstruction(Integer templateId, long interval) {
        this.templateId = templateId;
        this.interval = interval;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public ManagementPolicy getManagementPolicy() { return managementPolicy; }
    public void setManagementPolicy(ManagementPolicy managementPolicy) { this.managementPolicy = managementPolicy; }
    public Integer getTemplateId() { return templateId; }
    public long getInterval() { return interval; }
}
