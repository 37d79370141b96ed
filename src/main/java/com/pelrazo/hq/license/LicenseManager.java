package com.pelrazo.hq.license;

import java.util.List;
import java.util.Map;

import org.hyperic.hq.appdef.Agent;

/**
 * Provides a way to check for counts and status for licenses
 * managed with this service
 */
public interface LicenseManager 
extends org.hyperic.hq.common.LicenseManager {
    /**
     * Null or zero means no expiration applies; otherwise milliseconds since the epoch.
     */
    public Long getExpiration();
    public Map<String, Object> getLicenseInfo();
    public Integer getTotalUsed();
    /**
     * The implementation returns 0 when any counted provider reports 0, which turns off the
     * platform-limit check.
     */
    public Integer getTotalAvailable();
    public void setLicenseProviders(List<LicenseProvider> licenseProviders);

    /**
     * Get license count for platforms on associated agent
     * @return The associated count
     */
    public int getCountPerAgent(Agent a);
}
