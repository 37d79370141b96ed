// Stand-in for the host's ProductManager: hands out the plugin managers by plugin type.
package org.hyperic.hq.product.shared;

import org.hyperic.hq.product.PluginNotFoundException;
import org.hyperic.hq.product.ProductPlugin;
import org.hyperic.hq.product.RtPluginManager;
import org.springframework.stereotype.Service;

@Service
public class ProductManager {

    private final RtPluginManager rtPluginManager = new RtPluginManager();

    public Object getPluginManager(String type) throws PluginNotFoundException {
        if (ProductPlugin.TYPE_RESPONSE_TIME.equals(type)) {
            return rtPluginManager;
        }
        throw new PluginNotFoundException("No plugin manager for " + type);
    }
}
