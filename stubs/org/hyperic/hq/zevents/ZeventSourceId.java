// Stand-in for the host's zevent source id: marks what an event is about.
package org.hyperic.hq.zevents;

public interface ZeventSourceId {
}
