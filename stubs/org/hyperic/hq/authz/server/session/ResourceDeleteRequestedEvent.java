// Stand-in for the host's ResourceDeleteRequestedEvent: published before a resource is deleted.
package org.hyperic.hq.authz.server.session;

import org.springframework.context.ApplicationEvent;

public class ResourceDeleteRequestedEvent extends ApplicationEvent {

    public ResourceDeleteRequestedEvent(Resource resource) {
        super(resource);
    }

    public Resource getResource() {
        return (Resource) getSource();
    }
}
