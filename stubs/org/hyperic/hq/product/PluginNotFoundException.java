// Stand-in for the host's PluginNotFoundException.
package org.hyperic.hq.product;

public class PluginNotFoundException extends PluginException {

    public PluginNotFoundException(String message) {
        super(message);
    }
}
