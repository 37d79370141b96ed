// Stand-in for the host's sign-in session manager: maps session ids to subjects. put() is the
// host login's way to register a signed-in subject and get its session id.
package org.hyperic.hq.auth.shared;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.hyperic.hq.authz.server.session.AuthzSubject;

public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<Integer, AuthzSubject> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public int put(AuthzSubject subject) {
        int id = nextId.getAndIncrement();
        sessions.put(id, subject);
        return id;
    }

    public AuthzSubject getSubject(int sessionId) throws SessionNotFoundException, SessionTimeoutException {
        AuthzSubject subject = sessions.get(sessionId);
        if (subject == null) {
            throw new SessionNotFoundException("No session " + sessionId);
        }
        return subject;
    }

    public AuthzSubject getSubject(Integer sessionId) throws SessionNotFoundException, SessionTimeoutException {
        return getSubject(sessionId.intValue());
    }

    public void authenticate(int sessionId) throws SessionNotFoundException, SessionTimeoutException {
        getSubject(sessionId);
    }
}
