// Stand-in for the host's Crispo entity (EAM_CRISPO): a stored set of key/value config options.
package org.hyperic.hq.common.server.session;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import org.hyperic.util.config.ConfigResponse;

@Entity
@Table(name = "EAM_CRISPO")
public class Crispo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "EAM_CRISPO_OPT", joinColumns = @JoinColumn(name = "CRISPO_ID"))
    @MapKeyColumn(name = "PROPKEY")
    @Column(name = "VAL", length = 4000)
    private Map<String, String> options = new HashMap<>();

    public Crispo() {
    }

    public Crispo(Map<String, String> options) {
        this.options.putAll(options);
    }

    public Integer getId() { return id; }

    public ConfigResponse toResponse() {
        return new ConfigResponse(new HashMap<>(options));
    }
}
