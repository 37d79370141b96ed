/*
 * Contract each license source meets for the manager: activation with optional default creation,
 * used and available counts, expiry and info, and receipt of platform running states.
 */
package com.pelrazo.hq.license;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public interface LicenseProvider {
	public Map<String, Object> getLicenseInfo();
	
	public int getTotalUsed();
	
	public void setManagedComponentStates(Collection<LicensedPlatformState> licensedPlatformState);
	
	public Date getExpirationDate();

	public int getTotalAvailable();

	public boolean isActivated();

	public boolean hasDefaultLicense();

	public void activate(ApplicationContext applicationContext, boolean createDefault);

	public boolean isConfigured();
}
