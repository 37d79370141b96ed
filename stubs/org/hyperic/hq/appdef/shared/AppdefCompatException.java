// Stand-in for the host's AppdefCompatException.
package org.hyperic.hq.appdef.shared;

public class AppdefCompatException extends Exception {

    public AppdefCompatException(String message) {
        super(message);
    }
}
