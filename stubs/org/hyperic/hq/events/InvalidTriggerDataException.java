// Stand-in for the host's InvalidTriggerDataException.
package org.hyperic.hq.events;

public class InvalidTriggerDataException extends Exception {

    public InvalidTriggerDataException(String message) {
        super(message);
    }

    public InvalidTriggerDataException(Throwable cause) {
        super(cause);
    }
}
