// Stand-in for the host's Application entity (EAM_APPLICATION): a named set of services (EAM_APP_SERVICE),
// with its Resource (type 308, INSTANCE_ID = application id).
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import org.hyperic.hq.authz.server.session.Resource;

@Entity
@Table(name = "EAM_APPLICATION")
public class Application {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @OneToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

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
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public List<Service> getServices() { return services; }
}
