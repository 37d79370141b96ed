// Stand-in for the host's TrackerManager: log and config tracking. The product only hands it on.
package org.hyperic.hq.measurement.shared;

import org.springframework.stereotype.Service;

@Service
public class TrackerManager {
}
