// Stand-in for the host's zevent payload: the data an event carries.
package org.hyperic.hq.zevents;

public interface ZeventPayload {
}
