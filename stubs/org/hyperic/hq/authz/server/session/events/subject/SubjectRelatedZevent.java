// Stand-in for the host's base of subject zevents: carries the subject.
package org.hyperic.hq.authz.server.session.events.subject;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public abstract class SubjectRelatedZevent extends Zevent {

    public static class SubjectZeventSource implements ZeventSourceId {
        private final Integer subjectId;

        public SubjectZeventSource(Integer subjectId) {
            this.subjectId = subjectId;
        }

        public boolean equals(Object o) {
            return o instanceof SubjectZeventSource && subjectId.equals(((SubjectZeventSource) o).subjectId);
        }

        public int hashCode() {
            return subjectId.hashCode();
        }

        public String toString() {
            return "subject " + subjectId;
        }
    }

    private final AuthzSubject subject;

    protected SubjectRelatedZevent(AuthzSubject subject) {
        super(new SubjectZeventSource(subject.getId()), new ZeventPayload() {});
        this.subject = subject;
    }

    public AuthzSubject getSubject() { return subject; }
}
