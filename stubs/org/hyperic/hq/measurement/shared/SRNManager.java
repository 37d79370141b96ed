// Stand-in for the host's SRNManager (agent schedule revision numbers); handed to the platform manager.
package org.hyperic.hq.measurement.shared;

import org.springframework.stereotype.Service;

@Service
public class SRNManager {
}
