// Stand-in for the host's AlertFiredEvent: the event logged when an alert fires.
package org.hyperic.hq.events;

public class AlertFiredEvent {
}
