// Stand-in for the host's Measurement entity (EAM_MEASUREMENT): one metric of one resource.
package org.hyperic.hq.measurement.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.Resource;

@Entity
@Table(name = "EAM_MEASUREMENT")
public class Measurement {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "INSTANCE_ID", nullable = false)
    private Integer instanceId;

    @ManyToOne
    @JoinColumn(name = "TEMPLATE_ID", nullable = false)
    private MeasurementTemplate template;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @Column(name = "ENABLED", nullable = false)
    private boolean enabled = true;

    @Column(name = "COLL_INTERVAL", nullable = false)
    private long interval;

    @OneToOne(mappedBy = "measurement")
    private Baseline baseline;

    public Measurement() {
    }

    public Measurement(Resource resource, MeasurementTemplate template, long interval) {
        this.resource = resource;
        this.instanceId = resource.getInstanceId();
        this.template = template;
        this.interval = interval;
    }

    public Integer getId() { return id; }
    public Integer getInstanceId() { return instanceId; }
    public MeasurementTemplate getTemplate() { return template; }
    public Resource getResource() { return resource; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
    public Baseline getBaseline() { return baseline; }
    public void setBaseline(Baseline baseline) { this.baseline = baseline; }

    /** The appdef type of the measured resource. */
    public int getAppdefType() {
        return resource.getResourceType().getAppdefType();
    }

    /** The measured resource as an appdef entity. */
    public AppdefEntityID getEntityId() {
        return new AppdefEntityID(getAppdefType(), resource.getInstanceId());
    }
}
