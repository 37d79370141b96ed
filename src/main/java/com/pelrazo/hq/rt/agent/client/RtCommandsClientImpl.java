/*
 * Carries response-time commands to an agent on the new transport by passing each call to a
 * synchronous proxy of the same RtCommandsClient interface, obtained through
 * AbstractCommandsClient. Every method follows one pattern: get a fresh proxy, forward the
 * arguments unchanged, then hand the proxy to safeDestroyService in a finally block. This releases
 * the proxy whether the call returns or throws. No proxy is shared between calls.
 */
package com.pelrazo.hq.rt.agent.client;

import org.hyperic.hq.agent.AgentConnectionException;
import org.hyperic.hq.agent.AgentRemoteException;
import org.hyperic.hq.agent.client.AbstractCommandsClient;
import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.transport.AgentProxyFactory;
import org.hyperic.util.config.ConfigResponse;

public class RtCommandsClientImpl extends AbstractCommandsClient
    implements RtCommandsClient {

    public RtCommandsClientImpl(Agent agent, AgentProxyFactory factory) {
        super(agent, factory);
    }

    public boolean isEnabled(String id, String pluginType, boolean enduser)
    throws AgentRemoteException, AgentConnectionException {
        // Starts as null so the finally block still has a value to pass if getSynchronousProxy
        // itself throws.
        RtCommandsClient proxy = null;
        try {
            proxy = (RtCommandsClient)
                getSynchronousProxy(RtCommandsClient.class);
            // The result comes straight from the agent-side answer; nothing is parsed on this
            // side.
            return proxy.isEnabled(id, pluginType, enduser);
        } finally {
            // Runs after the return value is computed, so the proxy is released before the caller
            // sees the result.
            safeDestroyService(proxy);
        }
    }

    public void reScheduleRt(String id, String pluginType, ConfigResponse response, Boolean enduser)
    throws AgentRemoteException, AgentConnectionException {
        RtCommandsClient proxy = null;
        try {
            proxy = (RtCommandsClient)getSynchronousProxy(RtCommandsClient.class);
            proxy.reScheduleRt(id, pluginType, response, enduser);
        } finally {
            safeDestroyService(proxy);
        }
    }

    public void scheduleRt(String id, String pluginType, ConfigResponse response, Boolean enduser,
                           Boolean collectIPs) throws AgentRemoteException, AgentConnectionException {
        RtCommandsClient proxy = null;
        try {
            proxy = (RtCommandsClient)getSynchronousProxy(RtCommandsClient.class);
            proxy.scheduleRt(id, pluginType, response, enduser, collectIPs);
        } finally {
            safeDestroyService(proxy);
        }
    }

    public void unscheduleRt(String id, Boolean enduser) throws AgentRemoteException, AgentConnectionException {
        RtCommandsClient proxy = null;
        try {
            proxy = (RtCommandsClient)getSynchronousProxy(RtCommandsClient.class);
            proxy.unscheduleRt(id, enduser);
        } finally {
            safeDestroyService(proxy);
        }
    }
}
