// Stand-in for the host's ManagementPolicy entity (EAM_MANAGEMENT_POLICY).
package org.hyperic.hq.management.shared;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.common.server.session.Crispo;

@Entity
@Table(name = "EAM_MANAGEMENT_POLICY")
public class ManagementPolicy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME", length = 500)
    private String name;

    @Column(name = "DESCRIPTION", length = 1000)
    private String description;

    @ManyToOne
    @JoinColumn(name = "CONFIG_ID")
    private Crispo config;

    @OneToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @OneToMany(mappedBy = "managementPolicy", cascade = CascadeType.ALL)
    private Collection<MeasurementInstruction> measurementInstructionBag = new ArrayList<>();

    public Integer getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Crispo getConfig() { return config; }
    public void setConfig(Crispo config) { this.config = config; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public Collection<MeasurementInstruction> getMeasurementInstructionBag() { return measurementInstructionBag; }
    public void setMeasurementInstructionBag(Collection<MeasurementInstruction> bag) { this.measurementInstructionBag = bag; }

    public boolean equals(Object o) {
        return o instanceof ManagementPolicy && id != null && id.equals(((ManagementPolicy) o).getId());
    }

    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public String toString() {
        return "ManagementPolicy[" + id + ", " + name + "]";
    }
}
