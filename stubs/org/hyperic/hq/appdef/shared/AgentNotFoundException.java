// Stand-in for the host's AgentNotFoundException.
package org.hyperic.hq.appdef.shared;

public class AgentNotFoundException extends org.hyperic.hq.common.NotFoundException {

    public AgentNotFoundException(String message) {
        super(message);
    }
}
