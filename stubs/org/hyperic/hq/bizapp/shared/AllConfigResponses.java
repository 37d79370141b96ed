// Stand-in for the host's AllConfigResponses: a resource's product (0), metric (1) and control (2) configs.
package org.hyperic.hq.bizapp.shared;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.util.config.ConfigResponse;

public class AllConfigResponses {

    private AppdefEntityID resource;
    private final ConfigResponse[] configs = new ConfigResponse[3];
    private final boolean[] supports = new boolean[3];
    private final boolean[] shouldConfig = new boolean[3];

    public AppdefEntityID getResource() { return resource; }
    public void setResource(AppdefEntityID resource) { this.resource = resource; }
    public ConfigResponse getConfig(int type) { return configs[type]; }
    public void setConfig(int type, ConfigResponse config) { configs[type] = config; }
    public boolean getSupports(int type) { return supports[type]; }
    public void setSupports(int type, boolean b) { supports[type] = b; }
    public boolean getShouldConfig(int type) { return shouldConfig[type]; }
    public void setShouldConfig(int type, boolean b) { shouldConfig[type] = b; }
    public ConfigResponse getProductConfig() { return configs[0]; }
    public ConfigResponse getMetricConfig() { return configs[1]; }
    public ConfigResponse getControlConfig() { return configs[2]; }

    private boolean shouldConfigRt;
    private boolean enableServiceRT;
    private boolean enableEuRT;

    /** Whether the response-time settings below are to be applied. */
    public boolean shouldConfigRt() { return shouldConfigRt; }
    public void setShouldConfigRt(boolean b) { shouldConfigRt = b; }
    public boolean getEnableServiceRT() { return enableServiceRT; }
    public void setEnableServiceRT(boolean b) { enableServiceRT = b; }
    public boolean getEnableEuRT() { return enableEuRT; }
    public void setEnableEuRT(boolean b) { enableEuRT = b; }
}
