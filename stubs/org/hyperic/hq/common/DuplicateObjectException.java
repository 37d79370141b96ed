// Stand-in for the host's DuplicateObjectException.
package org.hyperic.hq.common;

public class DuplicateObjectException extends ApplicationException {

    public DuplicateObjectException() {
    }

    public DuplicateObjectException(String message) {
        super(message);
    }

    public DuplicateObjectException(Throwable cause) {
        super(cause);
    }

    public DuplicateObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
