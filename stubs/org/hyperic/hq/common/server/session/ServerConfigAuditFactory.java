// Stand-in for the host's ServerConfigAuditFactory (audit records of setting changes); handed to the update boss.
package org.hyperic.hq.common.server.session;

import org.springframework.stereotype.Component;

@Component
public class ServerConfigAuditFactory {
}
