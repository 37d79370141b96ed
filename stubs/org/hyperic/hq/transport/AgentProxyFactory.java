// Stand-in for the host's AgentProxyFactory: proxies through which new-transport clients call an agent's
// services; here each call reaches the in-process stand-in agent.
package org.hyperic.hq.transport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.hyperic.hq.agent.InProcessAgent;
import org.hyperic.hq.appdef.Agent;
import org.springframework.stereotype.Component;

@Component
public class AgentProxyFactory {

    public Object createSyncService(Agent agent, Class<?> serviceInterface, boolean encrypt) throws Exception {
        final String address = agent.getAddress();
        final int port = agent.getPort() == null ? 0 : agent.getPort();
        return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    try {
                        return method.invoke(address + ":" + port, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                return InProcessAgent.getInstance().invoke(address, port, method.getName(), args);
            });
    }

    public void destroyService(Object proxy) {
    }
}
