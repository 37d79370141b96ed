// Stand-in for the host's InvalidConfigException.
package org.hyperic.hq.appdef.shared;

public class InvalidConfigException extends org.hyperic.hq.common.ApplicationException {

    public InvalidConfigException(String message) {
        super(message);
    }

    public InvalidConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
