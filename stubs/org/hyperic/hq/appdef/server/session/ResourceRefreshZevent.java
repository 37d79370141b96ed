// Stand-in for the host's ResourceRefreshZevent: a resource's collection is to be scheduled again.
package org.hyperic.hq.appdef.server.session;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;

public class ResourceRefreshZevent extends ResourceZevent {

    public ResourceRefreshZevent(AuthzSubject subject, AppdefEntityID id) {
        super(subject, id);
    }
}
