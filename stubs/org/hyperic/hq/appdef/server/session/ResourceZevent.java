// Stand-in for the host's ResourceZevent: an event about one appdef resource, raised by a subject.
package org.hyperic.hq.appdef.server.session;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public abstract class ResourceZevent extends Zevent {

    private final Integer subjectId;
    private final AppdefEntityID id;

    protected ResourceZevent(AuthzSubject subject, AppdefEntityID id) {
        // The source id and payload are empty in this stub, whereas Hyperic builds them from the
        // subject and the entity id.
        super(new ZeventSourceId() {}, new ZeventPayload() {});
        this.subjectId = subject == null ? null : subject.getId();
        this.id = id;
    }

    public Integer getAuthzSubjectId() { return subjectId; }
    public AppdefEntityID getAppdefEntityID() { return id; }

    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
