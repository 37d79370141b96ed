// Stand-in for the host's AlertManager: fired alerts. The product only hands it on.
package org.hyperic.hq.events.shared;

import org.springframework.stereotype.Service;

@Service
public class AlertManager {
}
