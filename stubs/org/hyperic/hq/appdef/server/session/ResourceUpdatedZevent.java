// Stand-in for the host's ResourceUpdatedZevent: a resource's settings were changed, with the submitted configs.
package org.hyperic.hq.appdef.server.session;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.bizapp.shared.AllConfigResponses;

public class ResourceUpdatedZevent extends ResourceZevent {

    private final AllConfigResponses allConfigs;

    /** An update without submitted configs. */
    public ResourceUpdatedZevent(AuthzSubject subject, AppdefEntityID id, boolean verifyConfig) {
        this(subject, id, null);
    }

    public ResourceUpdatedZevent(AuthzSubject subject, AppdefEntityID id, AllConfigResponses allConfigs) {
        super(subject, id);
        this.allConfigs = allConfigs;
    }

    public AllConfigResponses getAllConfigs() { return allConfigs; }
}
