// Stand-in for the host's ResourceDeletedException.
package org.hyperic.hq.authz.server.shared;

public class ResourceDeletedException extends org.hyperic.hq.common.ApplicationException {

    public ResourceDeletedException(String message) {
        super(message);
    }
}
