// Stand-in for the host's MaintenanceEvent: a group's maintenance window, carried in a Quartz JobDetail.
package org.hyperic.hq.events;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;

public class MaintenanceEvent {

    public static final String JOB_GROUP = "MaintenanceEvent";

    private static final String GROUP_ID = "groupId";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String MODIFIED_BY = "modifiedBy";

    private final Integer groupId;
    private final long startTime;
    private final long endTime;
    private String modifiedBy;

    public MaintenanceEvent(Integer groupId, long startTime, long endTime) {
        this.groupId = groupId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** The event that toJobDetail stored in the job. */
    public static MaintenanceEvent build(JobDetail jobDetail) {
        JobDataMap map = jobDetail.getJobDataMap();
        MaintenanceEvent event = new MaintenanceEvent(map.getInt(GROUP_ID), map.getLong(START_TIME), map.getLong(END_TIME));
        event.setModifiedBy(map.getString(MODIFIED_BY));
        return event;
    }

    /** A durable job of that class, named after the group, holding this event. */
    public JobDetail toJobDetail(Class<? extends Job> jobClass) {
        JobDataMap map = new JobDataMap();
        map.put(GROUP_ID, groupId.intValue());
        map.put(START_TIME, startTime);
        map.put(END_TIME, endTime);
        map.put(MODIFIED_BY, modifiedBy);
        return JobBuilder.newJob(jobClass).withIdentity(getJobName(), JOB_GROUP).usingJobData(map).storeDurably().build();
    }

    public String getJobName() { return "group-" + groupId; }
    public Integer getGroupId() { return groupId; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public String getModifiedBy() { return modifiedBy; }
    public void setModifiedBy(String modifiedBy) { this.modifiedBy = modifiedBy; }

    public String toString() {
        return "MaintenanceEvent[group=" + groupId + ", start=" + new Date(startTime) + ", end=" + new Date(endTime)
               + ", modifiedBy=" + modifiedBy + "]";
    }
}
