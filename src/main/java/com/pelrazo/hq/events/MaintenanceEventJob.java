/*
 * Quartz job that applies a scheduled maintenance window. The constructor looks up the subject
 * manager and the watchdog from Bootstrap, and execute then builds a MaintenanceEvent from the
 * job's detail and passes it to the watchdog's manageDowntime, acting as the root subject.
 */
package com.pelrazo.hq.events;

import com.pelrazo.hq.events.shared.MaintenanceEventWatchdog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.events.MaintenanceEvent;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;

public class MaintenanceEventJob implements Job {

    protected Log               log = LogFactory.getLog(MaintenanceEventJob.class);

    private MaintenanceEventWatchdog watchdog;
    
    private AuthzSubjectManager authzMgr;
    
    @Autowired
    private Scheduler scheduler;
    
    public MaintenanceEventJob() {
        authzMgr = Bootstrap.getBean(AuthzSubjectManager.class);
        watchdog = Bootstrap.getBean(MaintenanceEventWatchdog.class);
    }

    public void execute(final JobExecutionContext context)
        throws JobExecutionException {
        
        final JobDetail jobDetail = context.getJobDetail();
        // Downtime is applied under the root subject's identity, not under the user who scheduled
        // it.
        final AuthzSubject hqadmin = this.authzMgr.getSubjectById(AuthzConstants.rootSubjectId);
        final MaintenanceEvent mEvent = MaintenanceEvent.build(jobDetail);
        
        log.info("Apply job begin for resource:" + mEvent.toString());
        
        try {
            this.watchdog.manageDowntime(hqadmin, mEvent);
            
        } catch (Throwable e) {
            // execute may only throw JobExecutionException, so every Throwable from
            // manageDowntime, including Errors, is wrapped in one.
            throw new JobExecutionException(e);
        } 
    }
}
