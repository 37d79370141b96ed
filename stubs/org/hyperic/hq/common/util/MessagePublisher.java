// Stand-in for the host's MessagePublisher: publishes an event on a topic to the triggers that asked for it.
package org.hyperic.hq.common.util;

import java.io.Serializable;

import org.hyperic.hq.events.AbstractEvent;
import org.hyperic.hq.events.EventTypeException;
import org.hyperic.hq.events.server.session.RegisteredTriggers;
import org.springframework.stereotype.Component;

@Component
public class MessagePublisher {

    private final RegisteredTriggers triggers;

    public MessagePublisher(RegisteredTriggers triggers) {
        this.triggers = triggers;
    }

    public void publishMessage(String topic, Serializable message) {
        if (message instanceof AbstractEvent) {
            try {
                triggers.publish((AbstractEvent) message);
            } catch (EventTypeException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
