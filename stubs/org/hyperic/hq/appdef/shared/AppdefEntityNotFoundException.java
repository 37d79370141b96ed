// Stand-in for the host's AppdefEntityNotFoundException.
package org.hyperic.hq.appdef.shared;

public class AppdefEntityNotFoundException extends org.hyperic.hq.common.NotFoundException {

    public AppdefEntityNotFoundException(String message) {
        super(message);
    }
}
