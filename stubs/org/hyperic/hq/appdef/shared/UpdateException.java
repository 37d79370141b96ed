// Stand-in for the host's UpdateException.
package org.hyperic.hq.appdef.shared;

public class UpdateException extends org.hyperic.hq.common.ApplicationException {

    public UpdateException(String message) {
        super(message);
    }
}
