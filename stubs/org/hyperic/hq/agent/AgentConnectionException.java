// Stand-in for the host's AgentConnectionException.
package org.hyperic.hq.agent;

public class AgentConnectionException extends Exception {

    public AgentConnectionException(String message) {
        super(message);
    }

    public AgentConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
