// Stand-in for the host's CPropManager (custom properties); the platform manager is handed it.
package org.hyperic.hq.appdef.shared;

import org.springframework.stereotype.Service;

@Service
public class CPropManager {
}
