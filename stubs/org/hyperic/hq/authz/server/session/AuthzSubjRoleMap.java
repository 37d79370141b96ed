// Stand-in for the host's AuthzSubjRoleMap entity (EAM_SUBJECT_ROLE_MAP): a subject in a role.
package org.hyperic.hq.authz.server.session;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_SUBJECT_ROLE_MAP")
public class AuthzSubjRoleMap {

    @EmbeddedId
    private Id id;

    public Id getId() { return id; }

    @Embeddable
    public static class Id implements Serializable {
        @ManyToOne
        @JoinColumn(name = "SUBJECT_ID")
        private AuthzSubject subject;

        @ManyToOne
        @JoinColumn(name = "ROLE_ID")
        private Role role;

        public AuthzSubject getSubject() { return subject; }
        public Role getRole() { return role; }

        public boolean equals(Object o) {
            return o instanceof Id && Objects.equals(subject, ((Id) o).subject) && Objects.equals(role, ((Id) o).role);
        }

        public int hashCode() {
            return Objects.hash(subject, role);
        }
    }
}
