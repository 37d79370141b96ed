// Stand-in for the host's ConfigPropertyException: a server setting can't be read.
package org.hyperic.util;

public class ConfigPropertyException extends Exception {

    public ConfigPropertyException(String message) {
        super(message);
    }

    public ConfigPropertyException(Throwable cause) {
        super(cause);
    }
}
