// Stand-in for the host's TopNManager: top-process data. The product only hands it on.
package org.hyperic.hq.measurement.shared;

import org.springframework.stereotype.Service;

@Service
public class TopNManager {
}
