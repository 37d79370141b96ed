/*
 * Declares the response-time calls the server makes on an agent: schedule, unschedule, reschedule,
 * and a query of whether collection is on. Each call can fail with AgentRemoteException or
 * AgentConnectionException.
 */
package com.pelrazo.hq.rt.agent.client;

import org.hyperic.hq.agent.AgentConnectionException;
import org.hyperic.hq.agent.AgentRemoteException;
import org.hyperic.util.config.ConfigResponse;

/** The agent's response-time commands, as the server calls them. */
public interface RtCommandsClient {

    /**
     * Only scheduling takes collectIPs. Rescheduling carries the same id, plugin type, config and
     * end-user flag without it.
     */
    void scheduleRt(String id, String pluginType, ConfigResponse response, Boolean enduser,
                    Boolean collectIPs) throws AgentRemoteException, AgentConnectionException;

    void unscheduleRt(String id, Boolean enduser) throws AgentRemoteException, AgentConnectionException;

    void reScheduleRt(String id, String pluginType, ConfigResponse response, Boolean enduser)
        throws AgentRemoteException, AgentConnectionException;

    boolean isEnabled(String id, String pluginType, boolean enduser)
        throws AgentRemoteException, AgentConnectionException;
}
