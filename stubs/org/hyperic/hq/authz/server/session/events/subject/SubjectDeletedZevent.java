// Stand-in for the host's zevent: a subject was deleted; carries the groups it owned.
package org.hyperic.hq.authz.server.session.events.subject;

import java.util.Collection;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.ResourceGroup;

public class SubjectDeletedZevent extends SubjectRelatedZevent {

    private final Collection<ResourceGroup> groups;

    public SubjectDeletedZevent(AuthzSubject subject, Collection<ResourceGroup> groups) {
        super(subject);
        this.groups = groups;
    }

    public Collection<ResourceGroup> getGroups() { return groups; }
}
