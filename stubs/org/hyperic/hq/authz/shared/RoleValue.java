// Stand-in for the host's RoleValue: a role's values, detached from the entity.
package org.hyperic.hq.authz.shared;

import org.hyperic.hq.authz.server.session.Role;

public class RoleValue {

    private Integer id;
    private String name;
    private String description;
    private boolean system;

    public RoleValue() {
    }

    public RoleValue(Role role) {
        this.id = role.getId();
        this.name = role.getName();
        this.description = role.getDescription();
        this.system = role.isSystem();
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean getSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
}
