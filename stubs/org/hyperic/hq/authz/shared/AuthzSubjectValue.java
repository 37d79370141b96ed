// Stand-in for the host's AuthzSubjectValue: a subject's values, detached from the entity.
package org.hyperic.hq.authz.shared;

import org.hyperic.hq.authz.server.session.AuthzSubject;

public class AuthzSubjectValue {

    private final Integer id;
    private final String name;

    public AuthzSubjectValue(AuthzSubject subject) {
        this.id = subject.getId();
        this.name = subject.getName();
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
}
