/*
 * Combines the license state of every injected LicenseProvider and keeps those providers supplied
 * with platform identifier tokens. When its own Spring context refreshes, it activates the
 * providers, falling back to default licenses. It seeds providers with all existing platforms when
 * one reports zero used. It then logs expiry and platform-limit problems, registers buffered
 * zevent listeners for platform creation, update and decrement, and repeats the checks hourly. The
 * getters consult only activated providers or, when none is activated, only providers holding a
 * default license. Platform events are turned into LicensedPlatformState collections and pushed to
 * providers through setManagedComponentStates.
 */
package com.pelrazo.hq.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.server.session.PlatformDAO;
import org.hyperic.hq.appdef.server.session.ResourceCreatedZevent;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.hibernate.SessionManager;
import org.hyperic.hq.zevents.ZeventListener;
import org.hyperic.hq.zevents.ZeventManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
public final class LicenseManagerImpl 
implements LicenseManager, ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware {

    /**
     * 45 × 86,400,000 = 3,888,000,000 ms, which is above the int maximum of 2,147,483,647, so the
     * long suffix on 45 is needed to keep the product from overflowing.
     */
    private static final long WARN_45_DAYS = 45l * 24 * 60 * 60 * 1000;
    private static final String EMAIL_SALES = "sales@vendor.example";
    private static final String CONTACT = "If you would like to request an extension " +
        "to your Hyperic HQ Enterprise license, please contact VMware Sales at " +
         EMAIL_SALES + '.';
    private static final Log log = LogFactory.getLog(LicenseManager.class);
    private final TaskScheduler taskScheduler;
    private List<LicenseProvider> licenseProviders;
    private ApplicationContext applicationContext;
    private PlatformDAO platformDAO;
    /**
     * A single instance serves both the licensability checks and the token generation for
     * platforms, so the two stay consistent.
     */
    private ResourceIdentifier resourceIdentifier = new ResourceIdentifier();
    
    /**
     * Spring supplies the DAO and, through the SpEL expression, the bean named scheduler that runs
     * the hourly check.
     */
    @Autowired
    public LicenseManagerImpl(PlatformDAO platformDAO,@Value("#{scheduler}") TaskScheduler taskScheduler) {
        this.platformDAO = platformDAO;
        this.taskScheduler = taskScheduler;
    }
       
    /**
     * Merges the info maps of the eligible providers in list order; when two providers share a
     * key, the later one's value wins because putAll overwrites.
     */
    public Map<String, Object> getLicenseInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        
        for (LicenseProvider provider : getLicenseProviders()) {
            // Eligibility rule shared with the other getters: if any provider is activated, skip
            // the inactive ones; otherwise use only providers that have a default license.
            if ( (hasActivatedLicenseProvider() && !provider.isActivated()) ) {
                continue;
            }
            if ( (!hasActivatedLicenseProvider() && !provider.hasDefaultLicense()) ) {
                continue;
            }
            if(null == provider.getLicenseInfo()) {
                continue;
            }
            info.putAll(provider.getLicenseInfo());
        }
        
        return info;
    }

    /**
     * Counts only the agent's platforms that pass isLicenseable, so platforms pending async delete
     * or without a usable identity are excluded; an agent with no platforms gives 0.
     */
    public int getCountPerAgent (Agent a){
        Collection<Platform> platforms = a.getPlatforms();
        int rtn = 0;
        
        for (Platform platform : platforms) {
            if(isLicenseable(platform)) {
                rtn++;
            }
        }
        return rtn;
    }

    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events from other contexts, such as child contexts, also reach this listener;
        // returning here keeps startup work to this bean's own context.
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        // Captured before activation so it reflects configuration alone; providers are asked to
        // create a default license only when no provider is configured.
        boolean hasConfiguredLicenseProvider = hasConfiguredLicenseProvider();
        for (LicenseProvider provider : getLicenseProviders()) {
            try {                       
                provider.activate(applicationContext, !hasConfiguredLicenseProvider);
            } catch (IllegalStateException e) {
                log.warn("Problem activating license of type '" + provider.getClass().getName() + "'", e);
            }
        }
        // Configured licenses exist but none activated, so every provider that has a default
        // license is activated with default creation, and here failures are not caught.
        if (hasConfiguredLicenseProvider && !hasActivatedLicenseProvider()) {
            log.warn("Could not activate any configured license, will try to create a default one.");
            for (LicenseProvider provider : getLicenseProviders()) {
                if (provider.hasDefaultLicense()) {
                    provider.activate(applicationContext, true);
                }
            }
        }
        // One provider reporting zero used is enough to seed all platforms once; break stops a
        // repeat, and updateInstanceState skips providers already counting at least one.
        for (LicenseProvider provider : getLicenseProviders()) {
            if (provider.getTotalUsed() == 0) {
                initLicenseState();
                break;
            }
        }
        // The checks run once at startup before listeners are added, then on the schedule below.
        checkExpiration();
        checkPlatformLimit();
        // A single listener instance handles both PlatformCounterZEvent subclasses, since both
        // only carry instance states.
        PlatformCounterZeventListener licenseListener = new PlatformCounterZeventListener();
        ZeventManager.getInstance().addBufferedListener(DecrementPlatformCountZEvent.class, licenseListener);
        ZeventManager.getInstance().addBufferedListener(PlatformUpdatedZEvent.class, licenseListener);
        ZeventManager.getInstance().addBufferedListener(ResourceCreatedZevent.class, new ResourceCreatedZeventListener());
        // Fixed delay of 3,600,000 ms means one hour from the end of one check to the start of the
        // next.
        taskScheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("Running license check...");
                }
                checkExpiration();
                checkPlatformLimit();
            }
        }, 60 * 60 * 1000);
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
    
    /**
     * A null or zero expiration means no time limit, so nothing is logged.
     */
    private final void checkExpiration() {
        Long expiration = getExpiration();
        if (null == expiration || 0l == expiration) {
            return;
        }
        long diff = expiration - System.currentTimeMillis();
        if (diff < 0) {
            String msg = "LICENSE INVALID: The time-limited license for this software has " +
                "expired.  Please contact support to renew your license.";
            log.error(msg);
        } else {
            // Example: 45 days and 5 hours left rounds down to exactly 45 days, which is ≤
            // WARN_45_DAYS and logs the warning; 46 days left rounds to 46 days and stays silent.
            diff -= diff % (24l * 60 * 60 * 1000);  // Round down to nearest day;
            if (diff <= WARN_45_DAYS) {
                String msg = "Warning: software license expires soon!  " + CONTACT + "" + 
                    "  Current license expires on: ";
                log.warn(msg + new Date(expiration).toString());
            }
        }
    }

    /**
     * Returns early when the aggregate available count is 0; otherwise it compares used with
     * available, e.g. 12 used against 10 available logs the warning. getTotalAvailable is
     * recomputed on each call here.
     */
    public void checkPlatformLimit() {
        int totalAvailable = 0;
    	if (null != getTotalAvailable() && 0 == getTotalAvailable()) {
            return;
        }
      
        if (null != getTotalAvailable()) {
            totalAvailable = getTotalAvailable();
        }
    	
        if (getTotalUsed() > totalAvailable) {
            String msg = "LICENSE INVALID: The number of licensed monitored platforms has " +
                "been exceeded.  Contact support to license additional platforms.  Current " +
                "license permits a maximum of " + totalAvailable + " platforms.";  
            log.warn(msg);
        }
    }

    /**
     * Not a sum: returns the first non-zero used count among eligible providers in list order, or
     * 0 when all report zero or none is eligible.
     */
    public Integer getTotalUsed() {
        boolean hasActivatedProvider = hasActivatedLicenseProvider();
        for (LicenseProvider provider : getLicenseProviders()) {
            if ( (hasActivatedProvider && !provider.isActivated()) ) {
                continue;
            }
            if (!hasActivatedProvider && !provider.hasDefaultLicense()) {
                continue;
            }
            int providerTotalUsed = provider.getTotalUsed();
            if (0 != providerTotalUsed) {
                return providerTotalUsed;
            }
        }
        return 0;
    }

    /**
     * Sums eligible providers' counts, ignoring -1; any provider reporting 0 returns 0 at once.
     * Example: 5 and -1 give 5; 5 then 0 give 0; only -1 values, or no eligible provider, give a
     * sum of 0, which becomes -1.
     */
    public Integer getTotalAvailable() {
        int totalAvailable = 0;
        boolean hasActivatedProvider = hasActivatedLicenseProvider();
        for (LicenseProvider provider : getLicenseProviders()) {
            if ( (hasActivatedProvider && !provider.isActivated()) ) {
                continue;
            }
            if (!hasActivatedProvider && !provider.hasDefaultLicense()) {
                continue;
            }
            int providerTotalAvailable = provider.getTotalAvailable();
            if (0 == providerTotalAvailable) {
                return 0;
            }
            if (-1 != providerTotalAvailable) {
                totalAvailable += providerTotalAvailable;
            }
        }
        if (0 == totalAvailable) {
            return -1;
        }
        return totalAvailable;
    }
    
    /**
     * True when at least one provider is activated; this decides which providers the getters
     * consult.
     */
    private boolean hasActivatedLicenseProvider() {
        boolean hasActivedLicenseProvider = false;
        for (LicenseProvider provider : getLicenseProviders()) {
            if (provider.isActivated()) {
                hasActivedLicenseProvider = true;
            }
        }
        return hasActivedLicenseProvider;
    }
    
    /**
     * True when at least one provider reports a configuration, which decides whether activation
     * may create defaults.
     */
    private boolean hasConfiguredLicenseProvider() {
        boolean hasConfiguredLicenseProvider = false;
        for (LicenseProvider provider : getLicenseProviders()) {
            if (provider.isConfigured()) {
                hasConfiguredLicenseProvider = true;
            }
        }
        return hasConfiguredLicenseProvider;
    }

    /**
     * Returns the latest expiration among eligible providers; any eligible provider with a null or
     * zero date makes the whole result null, and with no eligible provider the Long.MIN_VALUE
     * start value is returned.
     */
    public Long getExpiration() {
        long expiration = Long.MIN_VALUE;
        boolean hasActivatedLicenseProvider = hasActivatedLicenseProvider();
        for (LicenseProvider provider : getLicenseProviders()) {
            if ( (hasActivatedLicenseProvider && !provider.isActivated()) ) {
                continue;
            }
            if ( (!hasActivatedLicenseProvider && !provider.hasDefaultLicense()) ) {
                continue;
            }
            Date providerExpirationDate = provider.getExpirationDate();
            if (null == providerExpirationDate || 0l == providerExpirationDate.getTime()) {
                return null;
            }
            long providerExporation = providerExpirationDate.getTime();
            // Keeps the maximum, e.g. dates at 1,000 and 2,000 ms give 2,000.
            if (expiration < providerExporation) {
                expiration = providerExpirationDate.getTime();
            }
        }
        return expiration;
    }
    
    /**
     * A platform not in async delete counts when a token can be generated for it, whether or not
     * its resource is null.
     */
    private boolean isLicenseable(Platform platform) {
        boolean status = true;

        if(platform == null) {
            status = false;
        }
        else {
            Resource r = platform.getResource();
            
            if(r != null && r.isInAsyncDeleteState()) {
                status = false;
            }
            else {
                status = resourceIdentifier.isLicenseable(platform.getPlatformValue());
            }
        }
        return status;
    }

    /**
     * Keeps only the IDs of platform entities from the batch; other resource types are ignored,
     * and an empty result opens no session.
     */
    private void incrementLicenseCount(List<ResourceCreatedZevent> events) {
        List<Integer> platformIds = new ArrayList<Integer>(events.size());
        for (ResourceCreatedZevent event : events) {
            AppdefEntityID aeid = event.getAppdefEntityID();
            if (aeid.isPlatform()) {
                platformIds.add(aeid.getId());
            }
        }
        if (!platformIds.isEmpty()) {
            incrementPlatformCount(platformIds);
        }
    }
    
    private void incrementPlatformCount(final List<Integer> platformIds) {
        try {
            // DAO lookups run inside SessionManager.runInSession; IDs whose platform is no longer
            // found are dropped. States are sent with onInit false, so every provider receives
            // them.
            SessionManager.runInSession(new SessionManager.SessionRunner() { public void run() throws Exception {
                List<Platform> platforms = new ArrayList<Platform>(platformIds.size());
                for (Integer id : platformIds) {
                    Platform platform = platformDAO.get(id);
                    if (null != platform) {
                        platforms.add(platform);
                    }
                }
                updateLicenseState(platforms, false);
            } public String getName() { return LicenseManagerImpl.class.getSimpleName(); }});
        } catch (Exception e) {
            // Unlike initLicenseState, a failure here is rethrown to the event listener as a
            // SystemException.
            throw new SystemException("Could not perform licensing update for new platforms", e);
        }
    }

    /**
     * Each event may carry zero, one or two states; they are flattened into one collection so
     * providers receive a single update per batch.
     */
    private void updateLicenseCount(List<PlatformCounterZEvent> events) {
        Collection<LicensedPlatformState> instanceStates = new ArrayList<LicensedPlatformState>();
        for (PlatformCounterZEvent event : events) {
            instanceStates.addAll(event.getInstanceStates());
        }
        updateInstanceState(instanceStates, false);
    }

    /**
     * An empty collection reaches no provider. With onInit true, providers already counting one or
     * more are skipped so startup seeding leaves their existing state alone; the same collection
     * goes to each remaining provider.
     */
    private void updateInstanceState(Collection<LicensedPlatformState> instanceStates, boolean onInit) {
        if (!instanceStates.isEmpty()) {
            if (log.isDebugEnabled()) {
                for (LicensedPlatformState state : instanceStates) {
                   log.debug("identifier=" + state.getIdentifier() + ", running=" + state.isRunning()); 
                }
            }
            for (LicenseProvider provider : getLicenseProviders()) {
                if (onInit && provider.getTotalUsed() >= 1) {
                    continue;
                }
                provider.setManagedComponentStates(instanceStates);
            }
        }
    }
    
    /**
     * Only licenseable platforms that yield a non-null token are reported, each as running and
     * stamped with the current time.
     */
    private void updateLicenseState(List<Platform> platforms, boolean onInit) {
        Collection<LicensedPlatformState> instanceStates = new ArrayList<LicensedPlatformState>();
        for (Platform platform : platforms) {
            if (isLicenseable(platform)) {
                String token = resourceIdentifier.generateId(platform.getPlatformValue());
                if(token != null) {
                    instanceStates.add(new LicensedPlatformState(token,
                            LicensedPlatformState.PLATFORM_STATE_RUNNING, new Date()));
                }
            }
        }
        updateInstanceState(instanceStates, onInit);
    }
    
    private void initLicenseState() {
        try {
            SessionManager.runInSession(new SessionManager.SessionRunner() { public void run() throws Exception {
                // The count is checked first so that findAll is loaded only when at least one
                // platform exists.
                Long count = (Long) platformDAO.getPlatformCount();
                if (count > 0) {
                    List<Platform> platforms = platformDAO.findAll();
                    updateLicenseState(platforms, true);
                }
            } public String getName() { return LicenseManagerImpl.class.getSimpleName(); }});
        } catch (Exception e) {
            // Failure is logged rather than thrown so that the rest of startup, including the
            // checks and listener registration, still runs.
            log.error("Could not perform licensing update for existing platforms", e);
        }
    }
    
    public List<LicenseProvider> getLicenseProviders() {
        return licenseProviders;
    }
    
    /**
     * Spring injects every LicenseProvider bean; list order sets which used count getTotalUsed
     * returns and which info value wins in getLicenseInfo.
     */
    @Autowired
    public void setLicenseProviders(List<LicenseProvider> licenseProviders) {
        this.licenseProviders = licenseProviders;
    }
    
    /**
     * Forwards decrement and update event batches to updateLicenseCount.
     */
    private class PlatformCounterZeventListener implements ZeventListener<PlatformCounterZEvent>{

        public void processEvents(List<PlatformCounterZEvent> events) {
            LicenseManagerImpl.this.updateLicenseCount(events);
        }
        
        @Override
        public String toString() {
            return "Updating platform count for licensing";
        }
    }
    
    /**
     * Forwards resource-creation batches to incrementLicenseCount, which keeps only platforms.
     */
    private class ResourceCreatedZeventListener implements ZeventListener<ResourceCreatedZevent>{

        public void processEvents(List<ResourceCreatedZevent> events) {
            LicenseManagerImpl.this.incrementLicenseCount(events);
        }
        
        @Override
        public String toString() {
            return "Incrementing platform count for licensing";
        }
    }

}
