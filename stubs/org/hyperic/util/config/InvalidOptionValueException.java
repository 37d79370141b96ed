// Stand-in for the host's InvalidOptionValueException.
package org.hyperic.util.config;

public class InvalidOptionValueException extends InvalidOptionException {

    public InvalidOptionValueException(String message) {
        super(message);
    }
}
