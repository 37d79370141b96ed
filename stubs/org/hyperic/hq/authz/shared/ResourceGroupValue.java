// Stand-in for the host's ResourceGroupValue: a group's values, detached from the entity.
package org.hyperic.hq.authz.shared;

import org.hyperic.hq.authz.server.session.ResourceGroup;

public class ResourceGroupValue {

    private final Integer id;
    private final String name;
    private final String description;
    private final boolean system;

    public ResourceGroupValue(ResourceGroup group) {
        this.id = group.getId();
        this.name = group.getName();
        this.description = group.getDescription();
        this.system = group.isSystem();
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public boolean getSystem() { return system; }
}
