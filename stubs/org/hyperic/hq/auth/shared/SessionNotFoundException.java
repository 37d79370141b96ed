// Stand-in for the host's exception for an unknown session id.
package org.hyperic.hq.auth.shared;

public class SessionNotFoundException extends Exception {

    public SessionNotFoundException(String message) {
        super(message);
    }
}
