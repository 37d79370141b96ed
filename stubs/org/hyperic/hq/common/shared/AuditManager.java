// Stand-in for the host's AuditManager; handed to the platform manager.
package org.hyperic.hq.common.shared;

import org.springframework.stereotype.Service;

@Service
public class AuditManager {
}
