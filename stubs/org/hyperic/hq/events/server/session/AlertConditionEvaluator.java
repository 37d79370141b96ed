// Stand-in for the host's AlertConditionEvaluator: told when a trigger of an alert definition fires.
package org.hyperic.hq.events.server.session;

import org.hyperic.hq.events.AbstractEvent;

public interface AlertConditionEvaluator {

    void triggerFired(Integer triggerId, AbstractEvent cause);
}
