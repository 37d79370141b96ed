// Stand-in for the host's AgentConnection: sends legacy commands to the agent at an address and port; here
// they reach the in-process stand-in agent.
package org.hyperic.hq.agent.client;

import org.hyperic.hq.agent.AgentConnectionException;
import org.hyperic.hq.agent.AgentRemoteException;
import org.hyperic.hq.agent.AgentRemoteValue;
import org.hyperic.hq.agent.InProcessAgent;

public class AgentConnection {

    private final String address;
    private final int port;

    public AgentConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public AgentRemoteValue sendCommand(String command, int version, AgentRemoteValue args)
        throws AgentRemoteException, AgentConnectionException {
        if (address == null) {
            throw new AgentConnectionException("No agent address");
        }
        return InProcessAgent.getInstance().command(address, port, command, version, args);
    }
}
