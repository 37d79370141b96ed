// Stand-in for the host's zevent: a subject was removed from roles.
package org.hyperic.hq.authz.server.session.events.subject;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Role;

public class SubjectRemovedFromRolesZevent extends SubjectRelatedZevent {

    private final Collection<Role> roles;

    public SubjectRemovedFromRolesZevent(AuthzSubject subject, Collection<Role> roles) {
        super(subject);
        this.roles = roles;
    }

    public Collection<Role> getRoles() { return roles; }
}
