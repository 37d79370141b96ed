// Stand-in for the host's InputStreamServiceServerInvocationHandler: the connector's handler for input
// streams sent by agents; the stand-in serves none.
package org.hyperic.hq.transport.util;

import javax.management.MBeanServer;

import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;
import org.jboss.remoting.ServerInvoker;
import org.jboss.remoting.callback.InvokerCallbackHandler;

public class InputStreamServiceServerInvocationHandler implements ServerInvocationHandler {

    public void setMBeanServer(MBeanServer server) {
    }

    public void setInvoker(ServerInvoker invoker) {
    }

    public Object invoke(InvocationRequest request) {
        throw new UnsupportedOperationException("No input stream is served: " + request.getParameter());
    }

    public void addListener(InvokerCallbackHandler callbackHandler) {
    }

    public void removeListener(InvokerCallbackHandler callbackHandler) {
    }
}
