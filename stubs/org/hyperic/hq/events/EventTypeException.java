// Stand-in for the host's EventTypeException.
package org.hyperic.hq.events;

public class EventTypeException extends Exception {

    public EventTypeException(String message) {
        super(message);
    }

    public EventTypeException(Throwable cause) {
        super(cause);
    }
}
