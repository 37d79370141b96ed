// Stand-in for the host's ProductPlugin: the names of the config types a plugin defines.
package org.hyperic.hq.product;

public final class ProductPlugin {

    private ProductPlugin() {
    }

    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_RESPONSE_TIME = "responsetime";
}
