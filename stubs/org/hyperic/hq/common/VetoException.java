// Stand-in for the host's VetoException: an operation refused by a part of the server.
package org.hyperic.hq.common;

public class VetoException extends ApplicationException {

    public VetoException(String message) {
        super(message);
    }
}
