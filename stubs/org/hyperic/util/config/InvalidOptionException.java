// Stand-in for the host's InvalidOptionException.
package org.hyperic.util.config;

public class InvalidOptionException extends Exception {

    public InvalidOptionException(String message) {
        super(message);
    }
}
