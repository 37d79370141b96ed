/*
 * Builds an RtCommandsClient for an agent looked up either by AppdefEntityID or by agent token,
 * and picks the transport from the agent record. Agents on the new transport get an
 * RtCommandsClientImpl that uses the shared AgentProxyFactory. Other agents get a
 * LegacyRtCommandsClientImpl over a SecureAgentConnection built from the agent's address, port and
 * auth token. A new client is created on every call, and nothing is cached.
 */
package com.pelrazo.hq.rt.agent.client;

import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.shared.AgentManager;
import org.hyperic.hq.appdef.shared.AgentNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.bizapp.agent.client.SecureAgentConnection;
import org.hyperic.hq.security.ServerKeystoreConfig;
import org.hyperic.hq.transport.AgentProxyFactory;
import org.hyperic.util.security.KeystoreConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RtCommandsClientFactory {

    private AgentManager agentManager;

    private AgentProxyFactory agentProxyFactory;

    private KeystoreConfig keystoreConf;

    /**
     * Injected from the accept.unverified.certificates security property and passed to each legacy
     * SecureAgentConnection.
     */
    private boolean acceptUnverifiedCertificates;

    @Autowired
    public RtCommandsClientFactory(AgentManager agentManager,
                                 AgentProxyFactory agentProxyFactory,
                                 ServerKeystoreConfig serverKeystoreConfig,
                                 @Value("#{securityProperties['accept.unverified.certificates']}")
                                 boolean acceptUnverifiedCertificates) {
        this.agentManager = agentManager;
        this.agentProxyFactory = agentProxyFactory;
        this.keystoreConf = serverKeystoreConfig;
        this.acceptUnverifiedCertificates = acceptUnverifiedCertificates;
    }

    
    /**
     * If the lookup throws AgentNotFoundException, no client is built.
     */
    public RtCommandsClient getClient(AppdefEntityID aid) throws AgentNotFoundException {
        Agent agent = agentManager.getAgent(aid);
        return getClient(agent);
    }

    public RtCommandsClient getClient(String agentToken) throws AgentNotFoundException {
        Agent agent = agentManager.getAgent(agentToken);
        return getClient(agent);
    }

    private RtCommandsClient getClient(Agent agent) {
        if (agent.isNewTransportAgent()) {
            return new RtCommandsClientImpl(agent, agentProxyFactory);
        } else {
            // The keystore config and the certificate flag apply only to this legacy path; the
            // new-transport client receives neither.
            return new LegacyRtCommandsClientImpl(new SecureAgentConnection(agent.getAddress(),
                agent.getPort(), agent.getAuthToken(), keystoreConf, acceptUnverifiedCertificates));
        }
    }
}
