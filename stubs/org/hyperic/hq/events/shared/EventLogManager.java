// Stand-in for the host's EventLogManager: writes events of resources to the event log (EAM_EVENT_LOG).
package org.hyperic.hq.events.shared;

import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.shared.ResourceDeletedException;
import org.hyperic.hq.management.shared.PolicyConfigFailedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class EventLogManager {

    private final JdbcTemplate jdbc;

    public EventLogManager(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Logs the event on its resource (when save is set); a resource gone or being deleted is refused. */
    public void createLog(PolicyConfigFailedEvent event, String subject, String status, boolean save)
        throws ResourceDeletedException {
        Resource r = event.getResource();
        if (r == null || r.isInAsyncDeleteState()) {
            throw new ResourceDeletedException("resource of the event has been deleted");
        }
        if (save) {
            jdbc.update("INSERT INTO EAM_EVENT_LOG (RESOURCE_ID, TYPE, DETAIL, SUBJECT, STATUS, TIMESTAMP)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", r.getId(), event.getClass().getName(),
                        event.getMessage(), subject, status, System.currentTimeMillis());
        }
    }
}
