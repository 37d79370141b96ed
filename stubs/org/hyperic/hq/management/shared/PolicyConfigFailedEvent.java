// Stand-in for the host's PolicyConfigFailedEvent: the event logged when a policy's config fails on a resource.
package org.hyperic.hq.management.shared;

import org.hyperic.hq.authz.server.session.Resource;

public class PolicyConfigFailedEvent {

    private final Resource resource;
    private final String message;

    public PolicyConfigFailedEvent(Resource resource, String message) {
        this.resource = resource;
        this.message = message;
    }

    public Resource getResource() { return resource; }
    public String getMessage() { return message; }
}
