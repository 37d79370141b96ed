// Stand-in for the host's HierarchicalAlertingManager: the contract of hierarchical alert suppression.
package org.hyperic.hq.events.shared;

import java.util.Map;

import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.hq.measurement.server.session.ResourceDataPoint;

public interface HierarchicalAlertingManager {

    /** Removes from the map (keyed by resource id) the down events a down parent explains. */
    void suppressMeasurementEvents(Map<Integer, MeasurementEvent> events, boolean isFromAgent);

    /** Rechecks down platforms (keyed by resource id) against their network children. */
    void performSecondaryAvailabilityCheck(Map<Integer, ResourceDataPoint> downPlatforms);
}
