// Stand-in for the host's zevent: subjects were removed from a role.
package org.hyperic.hq.authz.server.session.events.role;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Role;

public class SubjectsRemovedFromRoleZevent extends RoleRelatedZevent {

    private final Collection<AuthzSubject> subjects;

    public SubjectsRemovedFromRoleZevent(Role role, Collection<AuthzSubject> subjects) {
        super(role);
        this.subjects = subjects;
    }

    public Collection<AuthzSubject> getSubjects() { return subjects; }
}
