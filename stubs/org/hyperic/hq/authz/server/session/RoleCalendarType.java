// Stand-in for the host's RoleCalendarType: what a role's calendar is for.
package org.hyperic.hq.authz.server.session;

public enum RoleCalendarType {
    /** When the role's subjects take notifications. */
    ON_CALL
}
