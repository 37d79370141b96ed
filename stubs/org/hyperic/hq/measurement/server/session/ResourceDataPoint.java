// Stand-in for the host's ResourceDataPoint: a data point with the resource it measures.
package org.hyperic.hq.measurement.server.session;

import org.hyperic.hq.authz.server.session.Resource;

public class ResourceDataPoint extends DataPoint {

    private final Resource resource;

    public ResourceDataPoint(Resource resource, DataPoint point) {
        super(point.getMeasurementId(), point.getValue(), point.getTimestamp());
        this.resource = resource;
    }

    public Resource getResource() { return resource; }
}
