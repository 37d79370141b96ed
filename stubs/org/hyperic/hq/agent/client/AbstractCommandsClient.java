// Stand-in for the host's AbstractCommandsClient: base of new-transport clients, which call the agent
// through proxies from the AgentProxyFactory.
package org.hyperic.hq.agent.client;

import org.hyperic.hq.agent.AgentConnectionException;
import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.transport.AgentProxyFactory;

public abstract class AbstractCommandsClient {

    private final Agent agent;
    private final AgentProxyFactory factory;

    protected AbstractCommandsClient(Agent agent, AgentProxyFactory factory) {
        this.agent = agent;
        this.factory = factory;
    }

    protected Object getSynchronousProxy(Class<?> serviceInterface) throws AgentConnectionException {
        try {
            return factory.createSyncService(agent, serviceInterface, true);
        } catch (Exception e) {
            throw new AgentConnectionException("Could not create a proxy to " + agent.getAddress(), e);
        }
    }

    protected void safeDestroyService(Object proxy) {
        if (proxy != null) {
            factory.destroyService(proxy);
        }
    }
}
