// Stand-in for the host's AlertDefinition entity (EAM_ALERT_DEFINITION), with its one metric condition.
package org.hyperic.hq.events.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.measurement.server.session.Measurement;

/**
 * Keeps one measurement condition in its own columns, unlike the host's AlertDefinition, which
 * holds its conditions as a collection of separate condition objects; isAvailability here checks
 * only this one condition.
 */
@Entity
@Table(name = "EAM_ALERT_DEFINITION")
public class AlertDefinition {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_ID", nullable = false)
    private Resource resource;

    @Column(name = "PRIORITY", nullable = false)
    private int priority;

    /** The owner's switch. */
    @Column(name = "ACTIVE", nullable = false)
    private boolean active = true;

    /** False while a maintenance window holds the definition off. */
    @Column(name = "ENABLED", nullable = false)
    private boolean enabled = true;

    /** The condition: the measurement's value compared with the threshold. */
    @ManyToOne
    @JoinColumn(name = "MEASUREMENT_ID")
    private Measurement measurement;

    @Column(name = "COMPARATOR")
    private String comparator;

    @Column(name = "THRESHOLD", nullable = false)
    private double threshold;

    public AlertDefinition() {
    }

    public AlertDefinition(String name, Resource resource, int priority, Measurement measurement,
                           String comparator, double threshold) {
        this.name = name;
        this.resource = resource;
        this.priority = priority;
        this.measurement = measurement;
        this.comparator = comparator;
        this.threshold = threshold;
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public Resource getResource() { return resource; }
    public int getPriority() { return priority; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getAppdefType() { return resource.getResourceType().getAppdefType(); }
    public int getAppdefId() { return resource.getInstanceId(); }

    /** True if the condition is on availability and holds for the up (1) or down (0) value. */
    public boolean isAvailability(boolean up) {
        if (measurement == null || !"availability".equalsIgnoreCase(measurement.getTemplate().getAlias())) {
            return false;
        }
        double v = up ? 1 : 0;
        switch (comparator) {
            case "=": return v == threshold;
            case "!=": return v != threshold;
            case "<": return v < threshold;
            case "<=": return v <= threshold;
            case ">": return v > threshold;
            case ">=": return v >= threshold;
            default: return false;
        }
    }

    public String toString() {
        return "AlertDefinition[" + id + ", " + name + "]";
    }
}
