// Stand-in for the host's PermissionManagerFactory: hands out the server's permission manager.
package org.hyperic.hq.authz.shared;

import org.hyperic.hq.context.Bootstrap;

public final class PermissionManagerFactory {

    private PermissionManagerFactory() {
    }

    /** The product's eePermissionManager bean; usable while other beans are still being built. */
    public static PermissionManager getInstance() {
        return (PermissionManager) Bootstrap.getBean("eePermissionManager");
    }
}
