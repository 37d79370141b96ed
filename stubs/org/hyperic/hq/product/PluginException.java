// Stand-in for the host's PluginException.
package org.hyperic.hq.product;

public class PluginException extends Exception {

    public PluginException() {
    }

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
