// Stand-in for the host's ResourceAuditFactory (audit records of resource changes); handed to the platform manager.
package org.hyperic.hq.common.server.session;

import org.springframework.stereotype.Component;

@Component
public class ResourceAuditFactory {
}
