// Stand-in for the host's RoleOperMap entity (EAM_ROLE_OPERATION_MAP): an operation held by a role.
package org.hyperic.hq.authz.server.session;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_ROLE_OPERATION_MAP")
public class RoleOperMap {

    @EmbeddedId
    private Id id;

    public Id getId() { return id; }

    @Embeddable
    public static class Id implements Serializable {
        @Column(name = "ROLE_ID")
        private Integer roleId;

        @Column(name = "OPERATION_ID")
        private Integer operationId;

        public Integer getRoleId() { return roleId; }
        public Integer getOperationId() { return operationId; }

        public boolean equals(Object o) {
            return o instanceof Id && Objects.equals(roleId, ((Id) o).roleId)
                   && Objects.equals(operationId, ((Id) o).operationId);
        }

        public int hashCode() {
            return Objects.hash(roleId, operationId);
        }
    }
}
