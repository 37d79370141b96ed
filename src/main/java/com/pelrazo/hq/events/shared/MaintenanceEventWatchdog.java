/*
 * Runs for a maintenance event with no record of which trigger fired, so whether this is the
 * window's start or end run is worked out from the clock. It collects the alert definitions of the
 * event group's member resources and enables or disables them all in one update. A missing group
 * is logged and the run does nothing.
 */
package com.pelrazo.hq.events.shared;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.GroupMember;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.events.MaintenanceEvent;
import org.hyperic.hq.events.server.session.AlertDefinition;
import org.hyperic.hq.events.shared.AlertDefinitionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages a group's downtime for MaintenanceEventJob: while the window is open the alert
 * definitions of the group's resources are disabled, from its end time on they are enabled again.
 */
@Component
@Transactional
public class MaintenanceEventWatchdog {

    private final Log log = LogFactory.getLog(MaintenanceEventWatchdog.class);

    private final ResourceGroupManager resourceGroupManager;
    private final AlertDefinitionManager alertDefinitionManager;

    @Autowired
    public MaintenanceEventWatchdog(ResourceGroupManager resourceGroupManager,
                                    AlertDefinitionManager alertDefinitionManager) {
        this.resourceGroupManager = resourceGroupManager;
        this.alertDefinitionManager = alertDefinitionManager;
    }

    public void manageDowntime(AuthzSubject subject, MaintenanceEvent event) {
        // A run in the window's second half is its end run, which Quartz may fire a few ms early.
        final boolean ended =
            System.currentTimeMillis() >= event.getStartTime() + (event.getEndTime() - event.getStartTime()) / 2;
        final ResourceGroup group = resourceGroupManager.getResourceGroupById(event.getGroupId());
        if (group == null) {
            log.warn("No group for " + event);
            return;
        }
        final List<AlertDefinition> defs = new ArrayList<AlertDefinition>();
        for (GroupMember member : group.getMemberBag()) {
            final Resource r = member.getResource();
            // Resources pending async deletion are skipped, so their alert definitions are left
            // untouched.
            if (!r.isInAsyncDeleteState()) {
                defs.addAll(alertDefinitionManager.findAlertDefinitions(
                    subject, new AppdefEntityID(r.getResourceType().getAppdefType(), r.getInstanceId())));
            }
        }
        // A single update covers every collected definition; a group with no members still logs,
        // with a count of 0.
        alertDefinitionManager.updateAlertDefinitionsEnable(subject, defs, ended);
        log.info((ended ? "Ended" : "Started") + " downtime of " + defs.size() + " alert definitions for " + event);
    }
}
