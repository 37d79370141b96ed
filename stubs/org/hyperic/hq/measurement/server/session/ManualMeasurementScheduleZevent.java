// Stand-in for the host's zevent: measurement schedules of resources were changed by hand.
package org.hyperic.hq.measurement.server.session;

import java.util.List;

import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public class ManualMeasurementScheduleZevent extends Zevent {

    private final List<Integer> resourceIds;

    public ManualMeasurementScheduleZevent(List<Integer> resourceIds) {
        super(new ZeventSourceId() {}, new ZeventPayload() {});
        this.resourceIds = resourceIds;
    }

    public List<Integer> getResourceIds() { return resourceIds; }
}
