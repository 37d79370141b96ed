// Stand-in for the host's base of role zevents: carries the role's id and name.
package org.hyperic.hq.authz.server.session.events.role;

import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public abstract class RoleRelatedZevent extends Zevent {

    public static class RoleZeventSource implements ZeventSourceId {
        private final Integer roleId;

        public RoleZeventSource(Integer roleId) {
            this.roleId = roleId;
        }

        public boolean equals(Object o) {
            return o instanceof RoleZeventSource && roleId.equals(((RoleZeventSource) o).roleId);
        }

        public int hashCode() {
            return roleId.hashCode();
        }

        public String toString() {
            return "role " + roleId;
        }
    }

    private final Integer roleId;
    private final String roleName;

    protected RoleRelatedZevent(Role role) {
        super(new RoleZeventSource(role.getId()), new ZeventPayload() {});
        this.roleId = role.getId();
        this.roleName = role.getName();
    }

    public Integer getRoleId() { return roleId; }
    public String getRoleName() { return roleName; }
}
