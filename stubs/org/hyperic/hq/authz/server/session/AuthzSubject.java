// Stand-in for the host's AuthzSubject entity (EAM_SUBJECT): a user of the server.
package org.hyperic.hq.authz.server.session;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_SUBJECT")
public class AuthzSubject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "DSN")
    private String authDsn;

    @Column(name = "FIRST_NAME")
    private String firstName;

    @Column(name = "LAST_NAME")
    private String lastName;

    @Column(name = "EMAIL_ADDRESS")
    private String emailAddress;

    @Column(name = "FACTIVE", nullable = false)
    private boolean active = true;

    @Column(name = "FSYSTEM", nullable = false)
    private boolean system;

    @OneToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @ManyToMany
    @JoinTable(name = "EAM_SUBJECT_ROLE_MAP", joinColumns = @JoinColumn(name = "SUBJECT_ID"),
               inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
    private Set<Role> roles = new HashSet<>();

    public AuthzSubject() {
    }

    public AuthzSubject(String name, String authDsn) {
        this.name = name;
        this.authDsn = authDsn;
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAuthDsn() { return authDsn; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public Set<Role> getRoles() { return roles; }

    public boolean equals(Object o) {
        return o instanceof AuthzSubject && id != null && id.equals(((AuthzSubject) o).getId());
    }

    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public String toString() {
        return "AuthzSubject[" + id + ", " + name + "]";
    }
}
