/*
 * Sends response-time plugin commands to an agent over a legacy AgentConnection. Each method packs
 * its arguments into an RtPlugin_args or RtPluginDisable_args object and calls sendCommand with an
 * "rt:" command name and the RtCommandsAPI version. Only isEnabled reads the agent's reply. The
 * other calls return nothing, and connection or remote failures reach the caller as the declared
 * exceptions.
 */
package com.pelrazo.hq.rt.agent.client;

import com.pelrazo.hq.rt.RtConstants;
import com.pelrazo.hq.rt.agent.RtCommandsAPI;
import com.pelrazo.hq.rt.agent.commands.RtPluginDisable_args;
import com.pelrazo.hq.rt.agent.commands.RtPlugin_args;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.agent.AgentConnectionException;
import org.hyperic.hq.agent.AgentRemoteException;
import org.hyperic.hq.agent.AgentRemoteValue;
import org.hyperic.hq.agent.client.AgentConnection;
import org.hyperic.util.config.ConfigResponse;

public class LegacyRtCommandsClientImpl implements RtCommandsClient {

    protected Log log = LogFactory.getLog(LegacyRtCommandsClientImpl.class);
    private AgentConnection agentConn;
    /**
     * Supplies the API version sent with every command; one instance is created per client.
     */
    private RtCommandsAPI   verAPI;

    public LegacyRtCommandsClientImpl(AgentConnection agentConn) {
        this.agentConn = agentConn;
        this.verAPI = new RtCommandsAPI();
    }

    public void scheduleRt(String id, String pluginType, ConfigResponse response, Boolean enduser,
                           Boolean collectIPs) throws AgentRemoteException, AgentConnectionException {
        RtPlugin_args args = new RtPlugin_args();
        args.setConfig(id, pluginType, response, enduser, collectIPs);
        agentConn.sendCommand( 
            "rt:scheduleRt",
            verAPI.getVersion(),
            args );
    }

    public void unscheduleRt(String id, Boolean enduser) 
    throws AgentRemoteException, AgentConnectionException {
        RtPluginDisable_args args = new RtPluginDisable_args();
        args.setConfig(id, enduser);
        agentConn.sendCommand( 
            "rt:unscheduleRt",
            verAPI.getVersion(),
            args );
    }

    /**
     * Uses the four-argument setConfig, so no collectIPs flag is sent here, unlike scheduleRt.
     */
    public void reScheduleRt(String id, String pluginType, ConfigResponse response, Boolean enduser)
    throws AgentRemoteException, AgentConnectionException {
        RtPlugin_args args = new RtPlugin_args();
        args.setConfig(id, pluginType, response, enduser);
        agentConn.sendCommand( 
            "rt:reScheduleRt",
            verAPI.getVersion(),
            args );
    }

    public boolean isEnabled(String id, String pluginType, boolean enduser)
    throws AgentRemoteException, AgentConnectionException {

       RtPlugin_args args = new RtPlugin_args();
       // A fresh empty ConfigResponse fills the config slot, because this query needs only the id,
       // the plugin type and the end-user flag.
       args.setConfig(id, pluginType, new ConfigResponse(), new Boolean(enduser));
       AgentRemoteValue val =
           agentConn.sendCommand("rt:isEnabled",verAPI.getVersion(),args);
       // Boolean.valueOf gives true only for the text "true" in any letter case, so a missing
       // EUENABLED value or any other text reads as false.
       return Boolean.valueOf(val.getValue(RtConstants.EUENABLED)).booleanValue();
    }

}
