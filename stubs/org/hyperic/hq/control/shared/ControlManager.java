// Stand-in for the host's ControlManager: control actions. The product only hands it on.
package org.hyperic.hq.control.shared;

import org.springframework.stereotype.Service;

@Service
public class ControlManager {
}
