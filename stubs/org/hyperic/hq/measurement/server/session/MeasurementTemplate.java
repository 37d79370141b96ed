// Stand-in for the host's MeasurementTemplate entity (EAM_MEASUREMENT_TEMPL): what a metric measures.
package org.hyperic.hq.measurement.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_MEASUREMENT_TEMPL")
public class MeasurementTemplate {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "ALIAS", nullable = false)
    private String alias;

    @Column(name = "UNITS")
    private String units;

    @Column(name = "CATEGORY")
    private String category;

    public MeasurementTemplate() {
    }

    public MeasurementTemplate(String name, String alias, String units, String category) {
        this.name = name;
        this.alias = alias;
        this.units = units;
        this.category = category;
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public String getAlias() { return alias; }
    public String getUnits() { return units; }
    public String getCategory() { return category; }
}
