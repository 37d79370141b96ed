// Stand-in for the host's AppdefDuplicateFQDNException.
package org.hyperic.hq.appdef.shared;

public class AppdefDuplicateFQDNException extends org.hyperic.hq.common.ApplicationException {

    public AppdefDuplicateFQDNException(String message) {
        super(message);
    }
}
