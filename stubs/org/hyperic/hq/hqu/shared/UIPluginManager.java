// Stand-in for the host's UIPluginManager (UI plugins); handed to the update boss.
package org.hyperic.hq.hqu.shared;

import org.springframework.stereotype.Service;

@Service
public class UIPluginManager {
}
