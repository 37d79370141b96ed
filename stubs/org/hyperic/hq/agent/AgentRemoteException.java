// Stand-in for the host's AgentRemoteException.
package org.hyperic.hq.agent;

public class AgentRemoteException extends Exception {

    public AgentRemoteException(String message) {
        super(message);
    }

    public AgentRemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
