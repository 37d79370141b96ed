// Stand-in for the host's zevent enqueuer: queues events for the buffered listeners.
package org.hyperic.hq.zevents;

public interface ZeventEnqueuer {

    void enqueueEventAfterCommit(Zevent event);

    void addBufferedListener(java.util.Set<Class<? extends Zevent>> eventClasses, ZeventListener<? extends Zevent> listener);
}
