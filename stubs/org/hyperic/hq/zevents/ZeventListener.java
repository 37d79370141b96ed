// Stand-in for the host's zevent listener: receives events in batches.
package org.hyperic.hq.zevents;

import java.util.List;

public interface ZeventListener<T extends Zevent> {

    void processEvents(List<T> events);
}
