// Stand-in for the host's AuthzDuplicateNameException: a name already taken.
package org.hyperic.hq.authz.shared;

public class AuthzDuplicateNameException extends org.hyperic.hq.common.ApplicationException {

    public AuthzDuplicateNameException(String message) {
        super(message);
    }
}
