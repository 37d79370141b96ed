// Stand-in for the host's RoleResourceGroupMap entity (EAM_ROLE_RESOURCE_GROUP_MAP): a group mapped to a role.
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
@Table(name = "EAM_ROLE_RESOURCE_GROUP_MAP")
public class RoleResourceGroupMap {

    @EmbeddedId
    private Id id;

    public Id getId() { return id; }

    @Embeddable
    public static class Id implements Serializable {
        @ManyToOne
        @JoinColumn(name = "ROLE_ID")
        private Role role;

        @ManyToOne
        @JoinColumn(name = "RESOURCE_GROUP_ID")
        private ResourceGroup resourceGroup;

        public Role getRole() { return role; }
        public ResourceGroup getResourceGroup() { return resourceGroup; }

        public boolean equals(Object o) {
            return o instanceof Id && Objects.equals(role, ((Id) o).role)
                   && Objects.equals(resourceGroup, ((Id) o).resourceGroup);
        }

        public int hashCode() {
            return Objects.hash(role, resourceGroup);
        }
    }
}
