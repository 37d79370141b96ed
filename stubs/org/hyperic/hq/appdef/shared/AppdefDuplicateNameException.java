// Stand-in for the host's AppdefDuplicateNameException.
package org.hyperic.hq.appdef.shared;

public class AppdefDuplicateNameException extends org.hyperic.hq.common.ApplicationException {

    public AppdefDuplicateNameException(String message) {
        super(message);
    }
}
