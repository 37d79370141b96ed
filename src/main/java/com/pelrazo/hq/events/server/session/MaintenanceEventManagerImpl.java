/*
 * Schedules a maintenance event in Quartz. The event is stamped with the subject's name and turned
 * into a job for MaintenanceEventJob. The job is registered with two one-shot triggers, at the
 * start time and at the end time. Passing true as the replace flag lets scheduling the same event
 * again overwrite its stored job and triggers instead of failing.
 */
package com.pelrazo.hq.events.server.session;

import java.util.Date;
import java.util.Set;

import com.pelrazo.hq.events.MaintenanceEventJob;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.events.MaintenanceEvent;
import org.hyperic.hq.events.shared.MaintenanceEventManager;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Schedules a group's maintenance window: one MaintenanceEventJob holding the event, fired at the
 * window's start and at its end.
 */
@Service("EEMaintenanceEventManager")
public class MaintenanceEventManagerImpl implements MaintenanceEventManager {

    private final Scheduler scheduler;

    @Autowired
    public MaintenanceEventManagerImpl(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public MaintenanceEvent schedule(AuthzSubject subject, MaintenanceEvent event) throws SchedulerException {
        event.setModifiedBy(subject.getName());
        final JobDetail job = event.toJobDetail(MaintenanceEventJob.class);
        scheduler.scheduleJob(job, Set.of(trigger(job, "start", event.getStartTime()),
                                          trigger(job, "end", event.getEndTime())), true);
        return event;
    }

    private Trigger trigger(JobDetail job, String name, long time) {
        // Trigger names add start or end to the job's key name within the event's job group, so
        // the two triggers of one event get distinct keys; after a misfire the trigger fires at
        // once.
        return TriggerBuilder.newTrigger().withIdentity(job.getKey().getName() + "-" + name, MaintenanceEvent.JOB_GROUP)
            .forJob(job).startAt(new Date(time))
            .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow()).build();
    }
}
