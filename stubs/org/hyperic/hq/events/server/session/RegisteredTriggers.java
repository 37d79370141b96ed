// Stand-in for the host alerting's trigger registry: loads the trigger classes, builds a trigger by
// condition type from ConditionalTriggerInterface.MAP_COND_TRIGGER and hands it the events it asked for.
package org.hyperic.hq.events.server.session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hyperic.hq.bizapp.server.trigger.conditional.ConditionalTriggerInterface;
import org.hyperic.hq.events.AbstractEvent;
import org.hyperic.hq.events.EventTypeException;
import org.hyperic.hq.events.InvalidTriggerDataException;
import org.hyperic.hq.events.shared.RegisteredTriggerValue;
import org.springframework.stereotype.Component;

@Component
public class RegisteredTriggers {

    /** The trigger classes the alerting knows; each registers its condition type when loaded. */
    private static final String[] TRIGGER_CLASSES = {
        "org.hyperic.hq.bizapp.server.trigger.conditional.MeasurementThresholdTrigger",
        "com.pelrazo.hq.bizapp.server.trigger.conditional.MeasurementBaselineTrigger" };

    private final Map<String, List<ConditionalTriggerInterface>> interested = new ConcurrentHashMap<>();

    public RegisteredTriggers() throws ClassNotFoundException {
        for (String name : TRIGGER_CLASSES) {
            Class.forName(name, true, getClass().getClassLoader());
        }
    }

    /** Makes the trigger of that condition type, inits it from the registered trigger and registers it. */
    public ConditionalTriggerInterface register(int condType, RegisteredTriggerValue tval,
                                                AlertConditionEvaluator evaluator)
        throws InvalidTriggerDataException {
        Class c = ConditionalTriggerInterface.MAP_COND_TRIGGER.get(condType);
        if (c == null) {
            throw new InvalidTriggerDataException("No trigger for condition type " + condType);
        }
        ConditionalTriggerInterface trigger;
        try {
            trigger = (ConditionalTriggerInterface) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InvalidTriggerDataException(e);
        }
        trigger.init(tval, evaluator);
        for (Class type : trigger.getInterestedEventTypes()) {
            for (Integer id : trigger.getInterestedInstanceIDs(type)) {
                interested.computeIfAbsent(type.getName() + "#" + id, k -> new CopyOnWriteArrayList<>())
                    .add(trigger);
            }
        }
        return trigger;
    }

    /** Hands the event to each trigger that asked for its type and instance. */
    public void publish(AbstractEvent event) throws EventTypeException {
        for (ConditionalTriggerInterface t : interested.getOrDefault(
            event.getClass().getName() + "#" + event.getInstanceId(), List.of())) {
            t.processEvent(event);
        }
    }
}
