// Stand-in for the host's NotFoundException: a looked-up object does not exist.
package org.hyperic.hq.common;

public class NotFoundException extends ApplicationException {

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
