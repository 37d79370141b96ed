// Stand-in for the host's zevent: an event with a source id and a payload.
package org.hyperic.hq.zevents;

public abstract class Zevent {

    private final ZeventSourceId sourceId;
    private final ZeventPayload payload;

    protected Zevent(ZeventSourceId sourceId, ZeventPayload payload) {
        this.sourceId = sourceId;
        this.payload = payload;
    }

    public ZeventSourceId getSourceId() {
        return sourceId;
    }

    public ZeventPayload getPayload() {
        return payload;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + sourceId + "]";
    }
}
