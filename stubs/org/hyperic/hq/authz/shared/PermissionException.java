// Stand-in for the host's PermissionException: a subject lacks a permission.
package org.hyperic.hq.authz.shared;

import org.hyperic.hq.common.ApplicationException;

public class PermissionException extends ApplicationException {

    public PermissionException() {
    }

    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(Throwable cause) {
        super(cause);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
