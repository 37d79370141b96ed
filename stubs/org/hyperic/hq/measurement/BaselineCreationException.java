// Stand-in for the host's BaselineCreationException: a baseline can't be made.
package org.hyperic.hq.measurement;

public class BaselineCreationException extends Exception {

    public BaselineCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
