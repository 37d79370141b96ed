// Stand-in for the host's MaintenanceEventManager: the contract of group maintenance windows.
package org.hyperic.hq.events.shared;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.events.MaintenanceEvent;
import org.quartz.SchedulerException;

public interface MaintenanceEventManager {

    /** Schedules the window's start and end, replacing an earlier window of the same group. */
    MaintenanceEvent schedule(AuthzSubject subject, MaintenanceEvent event) throws SchedulerException;
}
