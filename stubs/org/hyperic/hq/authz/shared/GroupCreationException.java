// Stand-in for the host's GroupCreationException.
package org.hyperic.hq.authz.shared;

public class GroupCreationException extends org.hyperic.hq.common.ApplicationException {

    public GroupCreationException() {
    }

    public GroupCreationException(String message) {
        super(message);
    }

    public GroupCreationException(Throwable cause) {
        super(cause);
    }

    public GroupCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
