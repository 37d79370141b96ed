// Stand-in for the host's InvalidAppdefTypeException.
package org.hyperic.hq.appdef.shared;

public class InvalidAppdefTypeException extends Exception {

    public InvalidAppdefTypeException(String message) {
        super(message);
    }
}
