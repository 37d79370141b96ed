// Stand-in for the licence server's provider, which can't be had: it always refuses (never
// activated, no default licence, not configured, nothing used or available, no expiry date) and
// only records what it is asked and told.
package org.hyperic.hq.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.pelrazo.hq.license.LicenseProvider;
import com.pelrazo.hq.license.LicensedPlatformState;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class RefusingLicenseProvider implements LicenseProvider {

    private final List<Boolean> activationRequests = new CopyOnWriteArrayList<>();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private volatile List<LicensedPlatformState> lastStates = new ArrayList<>();

    public Map<String, Object> getLicenseInfo() { return null; }
    public int getTotalUsed() { return 0; }
    public Date getExpirationDate() { return null; }
    public int getTotalAvailable() { return 0; }
    public boolean isActivated() { return false; }
    public boolean hasDefaultLicense() { return false; }
    public boolean isConfigured() { return false; }

    /** Records the request (its createDefault flag) and refuses it. */
    public void activate(ApplicationContext applicationContext, boolean createDefault) {
        activationRequests.add(createDefault);
    }

    public void setManagedComponentStates(Collection<LicensedPlatformState> platformStates) {
        for (LicensedPlatformState s : platformStates) {
            states.put(s.getIdentifier(), s.getComponentState());
        }
        lastStates = new ArrayList<>(platformStates);
    }

    /** The createDefault flag of each activation request so far. */
    public List<Boolean> getActivationRequests() { return activationRequests; }

    /** The last state ("on" or "off") told for the token, or null. */
    public String getState(String token) { return states.get(token); }

    /** The states of the last call to setManagedComponentStates. */
    public List<LicensedPlatformState> getLastStates() { return lastStates; }
}
