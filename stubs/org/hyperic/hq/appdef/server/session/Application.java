// Stand-in for the host's Application entity (EAM_APPLICATION): a named set of services (EAM_APP_SERVICE).
package org.hyperic.hq.appdef.server.session;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_APPLICATION")
public class Application {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @ManyToMany
    @JoinTable(name = "EAM_APP_SERVICE", joinColumns = @JoinColumn(name = "APPLICATION_ID"),
               inverseJoinColumns = @JoinColumn(name = "SERVICE_ID"))
    @OrderBy("id")
    private List<Service> services = new ArrayList<>();

    public Application() {
    }

    public Application(String name) {
        this.name = name;
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public List<Service> getServices() { return services; }
}
