// Stand-in for the host's PollerService: the service that agents on the unidirectional transport poll for
// their pending invocations. The product only hands it to the connector.
package org.hyperic.hq.transport.unidirectional;

import org.springframework.stereotype.Service;

@Service
public class PollerService {
}
