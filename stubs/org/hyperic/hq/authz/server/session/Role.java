// Stand-in for the host's Role entity (EAM_ROLE): operations granted to subjects over groups.
package org.hyperic.hq.authz.server.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.common.server.session.Calendar;

@Entity
@Table(name = "EAM_ROLE")
public class Role {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME", nullable = false, unique = true)
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "FSYSTEM", nullable = false)
    private boolean system;

    @OneToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @ManyToMany
    @JoinTable(name = "EAM_ROLE_OPERATION_MAP", joinColumns = @JoinColumn(name = "ROLE_ID"),
               inverseJoinColumns = @JoinColumn(name = "OPERATION_ID"))
    private Set<Operation> operations = new HashSet<>();

    @ManyToMany(mappedBy = "roles")
    private Set<AuthzSubject> subjects = new HashSet<>();

    @ManyToMany(mappedBy = "roles")
    private Set<ResourceGroup> resourceGroups = new HashSet<>();

    @OneToMany(mappedBy = "role")
    private Set<RoleCalendar> roleCalendars = new HashSet<>();

    public Integer getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public Set<Operation> getOperations() { return operations; }
    public Set<AuthzSubject> getSubjects() { return subjects; }
    public Set<ResourceGroup> getResourceGroups() { return resourceGroups; }
    public Set<RoleCalendar> getRoleCalendars() { return roleCalendars; }

    /** The role's calendars of the type. */
    public Collection<Calendar> getCalendars(RoleCalendarType type) {
        Collection<Calendar> calendars = new ArrayList<>();
        for (RoleCalendar rc : roleCalendars) {
            if (rc.getType() == type) {
                calendars.add(rc.getCalendar());
            }
        }
        return calendars;
    }

    public boolean equals(Object o) {
        return o instanceof Role && id != null && id.equals(((Role) o).getId());
    }

    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public String toString() {
        return "Role[" + id + ", " + name + "]";
    }
}
