// Stand-in for the host's AlertDefinitionCreateException.
package org.hyperic.hq.events;

public class AlertDefinitionCreateException extends Exception {

    public AlertDefinitionCreateException() {
    }

    public AlertDefinitionCreateException(String message) {
        super(message);
    }

    public AlertDefinitionCreateException(Throwable cause) {
        super(cause);
    }

    public AlertDefinitionCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
