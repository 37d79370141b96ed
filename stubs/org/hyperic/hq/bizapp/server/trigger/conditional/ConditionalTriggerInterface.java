// Stand-in for the host's ConditionalTriggerInterface: an alert condition trigger, registered by condition type.
package org.hyperic.hq.bizapp.server.trigger.conditional;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.events.AbstractEvent;
import org.hyperic.hq.events.EventTypeException;
import org.hyperic.hq.events.InvalidTriggerDataException;
import org.hyperic.hq.events.server.session.AlertConditionEvaluator;
import org.hyperic.hq.events.shared.AlertConditionValue;
import org.hyperic.hq.events.shared.RegisteredTriggerValue;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.InvalidOptionException;
import org.hyperic.util.config.InvalidOptionValueException;

public interface ConditionalTriggerInterface {

    /** Trigger classes by condition type; each trigger class puts itself here when loaded. */
    Map<Integer, Class> MAP_COND_TRIGGER = new ConcurrentHashMap<>();

    ConfigSchema getConfigSchema();

    ConfigResponse getConfigResponse(AppdefEntityID id, AlertConditionValue cond)
        throws InvalidOptionException, InvalidOptionValueException;

    void init(RegisteredTriggerValue tval, AlertConditionEvaluator alertConditionEvaluator)
        throws InvalidTriggerDataException;

    Class[] getInterestedEventTypes();

    Integer[] getInterestedInstanceIDs(Class c);

    void processEvent(AbstractEvent e) throws EventTypeException;
}
