// Stand-in for the host's SecureAgentConnection: the legacy connection with the agent's auth token and the
// server keystore; here it reaches the in-process stand-in agent like AgentConnection.
package org.hyperic.hq.bizapp.agent.client;

import org.hyperic.hq.agent.client.AgentConnection;
import org.hyperic.util.security.KeystoreConfig;

public class SecureAgentConnection extends AgentConnection {

    public SecureAgentConnection(String address, int port, String authToken, KeystoreConfig keystoreConfig,
                                 boolean acceptUnverifiedCertificates) {
        super(address, port);
    }
}
