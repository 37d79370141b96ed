// Stand-in for the host's exception for an expired session.
package org.hyperic.hq.auth.shared;

public class SessionTimeoutException extends Exception {

    public SessionTimeoutException(String message) {
        super(message);
    }
}
