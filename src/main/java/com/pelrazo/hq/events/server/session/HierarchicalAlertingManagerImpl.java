package com.pelrazo.hq.events.server.session;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.common.server.session.ServerConfigCache;
import org.hyperic.hq.events.server.session.AlertDefinition;
import org.hyperic.hq.events.server.session.AvailabilityDownAlertDefinitionCache;
import org.hyperic.hq.events.shared.AlertDefinitionManager;
import org.hyperic.hq.events.shared.HierarchicalAlertingManager;
import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.ResourceDataPoint;
import org.hyperic.hq.measurement.shared.AvailabilityManager;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.util.timer.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides capabilities for additional alerting AFTER regular alerts have been
 * processed. Such additional alerting may involve suppression of secondary
 * alerts that are caused by a resource going down. For example if a Platform PF
 * goes down, measurement MA attached to a Server SA will also eventually go
 * down, but it does not make any sense to send an alert for this server, when
 * this server goes down because server doesn't go down on its own (because
 * there's nothing wrong with the server) but rather it goes down because the
 * platform running the server is down, hence the alert on the server should not
 * be sent.
 * 
 */
@Service("EEHierarchicalAlertingManager")
@Transactional
public class HierarchicalAlertingManagerImpl implements HierarchicalAlertingManager {

    private final Log log = LogFactory.getLog(HierarchicalAlertingManagerImpl.class);

    private AvailabilityManager availabilityManager;
    private MeasurementManager measurementManager;
    private AvailabilityDownAlertDefinitionCache availabilityDownAlertDefinitionCache;
    private ServerConfigCache serverConfigCache;
    private AlertDefinitionManager alertDefinitionManager;
    private AuthzSubjectManager authzSubjectManager;

    @Autowired
    public HierarchicalAlertingManagerImpl(AvailabilityManager availabilityManager,
                                           MeasurementManager measurementManager,
                                           AvailabilityDownAlertDefinitionCache availabilityDownAlertDefinitionCache,
                                           ServerConfigCache serverConfigCache,
                                           AlertDefinitionManager alertDefinitionManager,
                                           AuthzSubjectManager authzSubjectManager) {
        this.availabilityManager = availabilityManager;
        this.measurementManager = measurementManager;
        this.availabilityDownAlertDefinitionCache = availabilityDownAlertDefinitionCache;
        this.serverConfigCache = serverConfigCache;
        this.alertDefinitionManager = alertDefinitionManager;
        this.authzSubjectManager = authzSubjectManager;
    }

    

    /**
     * Initialize method that loads information about availability alert definitions from the database for this server.
     * Must be called once during the start-up of the server. This method may be called multiple times to reset data.
     */
    @PostConstruct
    public void initialize() {
        final StopWatch watch = new StopWatch();
        long numOfDownAlertDef = 0;
        List<AlertDefinition> alertDefs = null;
        try {
            // Clearing first is what lets repeated calls reset the cache rather than merge old and
            // new entries.
            availabilityDownAlertDefinitionCache.clear();
            // Definitions are loaded as the root subject so the lookup covers every resource's
            // availability definitions.
            final AuthzSubject hqadmin = authzSubjectManager.getSubjectById(AuthzConstants.rootSubjectId);
            watch.markTimeBegin("findAvailAlertDefinitions");
            alertDefs = alertDefinitionManager.findAvailAlertDefinitions(hqadmin);
            watch.markTimeEnd("findAvailAlertDefinitions");
            for (final AlertDefinition def : alertDefs) {
                final AppdefEntityID key = new AppdefEntityID(def.getAppdefType(), def.getAppdefId());
                // Any active availability-down definition marks its resource TRUE and overwrites
                // an earlier FALSE, so the result does not depend on the order definitions are
                // returned in.
                if (def.isActive() && def.isAvailability(false)) {
                    availabilityDownAlertDefinitionCache.put(key, Boolean.TRUE);
                    numOfDownAlertDef++;
                } else {
                    // Only add FALSE when the key is absent, so an inactive or non-down definition
                    // never clears a TRUE set by another definition on the same resource.
                    if (availabilityDownAlertDefinitionCache.get(key) == null) {
                        availabilityDownAlertDefinitionCache.put(key, Boolean.FALSE);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the cache keeps whatever was put before the exception; start-up continues
            // with that partial content.
            log.error("Could not load the AvailabilityDownAlertDefinitionCache: " + e.getMessage(), e);
        } finally {
            // alertDefs stays null if the query never returned, so its count is reported as 0.
            log.info("Initialize: time=" + watch + ", {cacheSize=" + availabilityDownAlertDefinitionCache.size() + ", availabilityAlertDefinitions=" + (alertDefs == null ? 0 : alertDefs.size()) +
                     ", availabilityDownAlertDefinitions=" + numOfDownAlertDef + "}");
        }
    }

    private boolean hierarchicalAlertingEnabled() {
        // defaults to enabled if not set or if the property is not present in the database.
        boolean enabled = true;
        // A missing property gives null; unboxing it throws, which is caught below and leaves the
        // default of true.
        final Boolean prop = serverConfigCache.getBooleanProperty("HQ_HIERARCHICAL_ALERTING_ENABLED");
        try {
            enabled = prop.booleanValue();
        } catch (final NullPointerException e) {
        }
        return enabled;
    }

    /**
     * Call to suppress measurement events that are caused by one or more of the parent resources are going down or are down. Measurement events
     * with a value of one or up are ignored. The incoming measurement events are tested to see if they could potentially result in a secondary
     * alert and if it is determined that they will not result in an alert they are removed from the set.
     * 
     * Any MeasurementEvent that has a value of 0 is considered to be an "availability down event" while a value of 1 is an "up event".
     * 
     * @param events Map containing the measurement events that need to be potentially suppressed. The key is the resourceId. This map may be
     *        adjusted by this call if the events are suppressed.
     * @param isFromAgent true if the events are from the agent, false whether events come from evalutor.
     */
    public void suppressMeasurementEvents(Map<Integer, MeasurementEvent> events, boolean isFromAgent) {
        if (!hierarchicalAlertingEnabled()) {
            // if disabled then don't log anything.
            return;
        }
        final StopWatch watch = new StopWatch();
        // Debug state is read once so timing marks and the final log line agree for the whole
        // call.
        final boolean debug = isLoggingEnabled();
        try {
            if (debug) watch.markTimeBegin("buildMeasurementCache");
            // This is null when no event is a down event; then there is nothing to evaluate.
            final HierarchicalAlertingCache cache = buildMeasurementCache(events);
            if (cache == null) return;

            if (debug) watch.markTimeEnd("buildMeasurementCache");
            final HierarchicalAlertingEvaluator evaluator =
                    new HierarchicalAlertingEvaluator(cache, availabilityDownAlertDefinitionCache, alertDefinitionManager, authzSubjectManager);
            if (debug) watch.markTimeBegin("suppressEvent");
            evaluator.suppressMeasurementEvents(events, isFromAgent);
            if (debug) watch.markTimeEnd("suppressEvent");
        } catch (final Throwable t) {
            log.error("Error running suppressMeasurementEvents: " + t.getMessage(), t);
        } finally {
            if (debug) log.debug("suppressMeasurementEvents: time=" + watch);
        }

    }

    /**
     * Call to perform a secondary availability check. This check will suppress the availability alerts if the resource goes down due to the
     * parent being down.
     * 
     * This call will perform a potentially long running operation to inspect the parent/child resource hierarchies and potentially adjust the
     * alerts for the down resources.
     * 
     * @param downPlatforms Map of resources containing the app downed platforms. The key is the resourceId.
     */
    public void performSecondaryAvailabilityCheck(Map<Integer, ResourceDataPoint> downPlatforms) {
        if (!hierarchicalAlertingEnabled()) {
            // if disabled then don't log anything.
            return;
        }
        final StopWatch watch = new StopWatch();
        final boolean debug = isLoggingEnabled();
        try {
            if (debug) watch.markTimeBegin("buildMeasurementCache");
            // Null when none of the down platforms has network children.
            final HierarchicalAlertingCache cache = buildMeasurementCacheForSecondaryCheck(downPlatforms);

            if (debug) watch.markTimeEnd("buildMeasurementCache");
            final HierarchicalAlertingEvaluator evaluator =
                    new HierarchicalAlertingEvaluator(cache, availabilityDownAlertDefinitionCache, alertDefinitionManager, authzSubjectManager);
            if (debug) watch.markTimeBegin("secondaryAvailabilityCheck");
            evaluator.performSecondaryAvailabilityCheck(downPlatforms);
            if (debug) watch.markTimeEnd("secondaryAvailabilityCheck");

        } catch (final Throwable t) {
            log.error("Error running performSecondaryAvailabilityCheck: " + t.getMessage(), t);
        } finally {
            if (debug) log.debug("performSecondaryAvailabilityCheck: time=" + watch);
        }

    }

    /**
     * Load a cache of additional data to allow fast calculations. The cache contains the parent child hierarchy and other required data for the
     * resources of the down events. Returns null if none of the events is a down event.
     * 
     * @param events Map of resources containing the events. The key is the resourceId.
     * 
     * @return cache of additional data that is loaded to perform calculations for all events.
     */
    private HierarchicalAlertingCache buildMeasurementCache(Map<Integer, MeasurementEvent> events) {
        final boolean debug = isLoggingEnabled();
        final StopWatch watch = new StopWatch();
        HierarchicalAlertingCache cache = null;

        try {
            final Set<Integer> resourceIds = new HashSet<Integer>(events.size());

            for (Map.Entry<Integer, MeasurementEvent> entry : events.entrySet()) {

                final Integer resourceIdKey = entry.getKey();
                MeasurementEvent event = entry.getValue();

                // test if the event is down (0).
                if (event.getValue().getValue() == 0) {
                    resourceIds.add(resourceIdKey);
                }
            }

            // Returning before creating the cache skips all parent and availability queries when
            // nothing is down.
            if (resourceIds.isEmpty()) {
                if (debug) log.debug("No down measurement events out of " + events.size() + " events.");
                return cache;
            }

            cache = new HierarchicalAlertingCache();

            // store the events cache.
            cache.setEventsCache(events);

            // load a cache of parent child where resourceIds are the set of child resource ids
            // and the measurement parent data is the contents of the map.
            if (debug) watch.markTimeBegin("getAvailMeasurementParent:Inventory");
            // Containment parents are looked up only for the down resources themselves.
            final Map<Integer, List<Measurement>> availMeasInventoryMap = availabilityManager.getAvailMeasurementParent(new ArrayList<Integer>(
                resourceIds), "containment");
            cache.setAvailMeasurementParentInventoryCache(availMeasInventoryMap);
            if (debug) watch.markTimeEnd("getAvailMeasurementParent:Inventory");

            // add the parents to the set of resource ids.
            for (List<Measurement> measurementList : availMeasInventoryMap.values()) {
                for (Measurement m : measurementList) {
                    // Parent ids are added so the next relation type is also looked up for them.
                    resourceIds.add(m.getResource().getId());
                }
            }

            // load a cache of parent network, where resourceIds are the set of child
            // resource ids and the measurement parent data is the contents of the map.
            if (debug) watch.markTimeBegin("getAvailMeasurementParent:Network");
            // The id set now holds down resources plus their containment parents, so network
            // parents of those parents are found too. For example, a down server S with
            // containment parent platform P yields P's network parent N here.
            Map<Integer, List<Measurement>> availMeasNetworkMap = availabilityManager.getAvailMeasurementParent(new ArrayList<Integer>(
                resourceIds), "network");
            cache.setAvailMeasurementParentNetworkCache(availMeasNetworkMap);
            if (debug) watch.markTimeEnd("getAvailMeasurementParent:Network");

            // add the parents to the set of resource ids.
            for (List<Measurement> list : availMeasNetworkMap.values()) {
                for (Measurement m : list) {
                    resourceIds.add(m.getResource().getId());
                }
            }

            // load a cache of virtual parents, where resourceIds are the set of child
            // resource ids and the measurement parent data is the contents of the map.
            if (debug) watch.markTimeBegin("getAvailMeasurementParent:Virtual");
            // Virtual parents are looked up for everything gathered so far; continuing the
            // example, S, P and N. The order containment, network, virtual decides which indirect
            // parents are found, because no relation is queried again after later ids are added.
            final Map<Integer, List<Measurement>> availMeasVirtualMap = availabilityManager.getAvailMeasurementParent(new ArrayList<Integer>(
                resourceIds), "virtual");
            cache.setAvailMeasurementParentVirtualCache(availMeasVirtualMap);
            if (debug) watch.markTimeEnd("getAvailMeasurementParent:Virtual");

            // add the parents to the set of resource ids.
            for (List<Measurement> measurementList : availMeasVirtualMap.values()) {
                for (Measurement m : measurementList) {
                    resourceIds.add(m.getResource().getId());
                }
            }

            // load a cache of availability measurements. resourceIds are the set
            // of child resource ids and the measurement data is the contents of an
            // availability measurement.
            if (debug) watch.markTimeBegin("getAvailMeasurements");
            // Availability measurements are loaded for every collected id, parents included, since
            // the evaluator needs the state of the parents as well as the children.
            Map<Integer, List<Measurement>> availMeasMap = measurementManager.getAvailMeasurements(resourceIds);
            cache.setAvailMeasurementCache(availMeasMap);
            if (debug) {
                watch.markTimeEnd("getAvailMeasurements");
                log.debug("availMeasMap size=" + availMeasMap.size() + ", resourceIds size=" + resourceIds.size());
            }

            // A resource without an availability measurement only produces a warning; the cache is
            // still built and used.
            if (availMeasMap.size() != resourceIds.size()) {
                log.warn("Availability measurements for some resources are missing: availMeasMap size=" + availMeasMap.size() + ", resourceIds size=" +
                         resourceIds.size());
            }

            // load a cache of the last availability scans (up or down) for the provided downed resources.
            if (debug) watch.markTimeBegin("getLastAvail");
            // Last availability values cover the same id set as the measurements they are looked
            // up from.
            final Map<Integer, MetricValue> lastAvailMap = availabilityManager.getLastAvail(resourceIds, availMeasMap);
            cache.setLastAvailCache(lastAvailMap);

            if (debug) {
                watch.markTimeEnd("getLastAvail");
                log.debug("lastAvailMap size=" + lastAvailMap.size() + ", resourceIds size=" + resourceIds.size());
            }
        } finally {
            // Logged even when a query throws; the exception still propagates to the caller.
            if (debug) log.debug("buildMeasurementCache: cache=" + cache + ", time=" + watch);
        }

        return cache;
    }

    /**
     * Builds a measurement cache for secondary alerting purposes.
     * 
     * @param downPlatforms
     * @return cache
     */
    private HierarchicalAlertingCache buildMeasurementCacheForSecondaryCheck(Map<Integer, ResourceDataPoint> downPlatforms) {
        final boolean debug = isLoggingEnabled();
        final StopWatch watch = new StopWatch();
        HierarchicalAlertingCache cache = null;

        try {

            if (debug) watch.markTimeBegin("getAvailMeasurementChildren");
            // load the down platform children cache for the downed resources.
            // let's first look at children on network hierarchy
            final Map<Integer, List<Measurement>> networkHierarchyMap = availabilityManager.getAvailMeasurementChildren(new ArrayList<Integer>(
                downPlatforms.keySet()), "network");
            if (debug) watch.markTimeEnd("getAvailMeasurementChildren");

            // No network children for any down platform means there is nothing to check, so no
            // further queries are made.
            if (networkHierarchyMap.isEmpty()) {
                // this probably means that no network hierarchies exist in the database.
                if (debug) log.debug("no network hierarchies exist, time=" + watch);
                return cache;
            }

            cache = new HierarchicalAlertingCache();
            // store the downed platform cache.
            cache.setDownPlatformCache(downPlatforms);
            // store a cache of parent child where resourceIds are the set of child resource ids.
            cache.setAvailMeasurementChildNetworkCache(networkHierarchyMap);

            // The ids start with the keys of the child map and gain every child resource, so
            // measurements and last availability cover both sides of each network link.
            final Set<Integer> resourceIds = new HashSet<Integer>(networkHierarchyMap.keySet());
            for (List<Measurement> childResourceMeasurements : networkHierarchyMap.values()) {
                for (Measurement m : childResourceMeasurements) {
                    resourceIds.add(m.getResource().getId());
                }
            }

            // load a cache of availability measurements. resourceIds are the set
            // of child resource ids and the measurement data is the contents of an
            // availability measurement.
            if (debug) watch.markTimeBegin("getAvailMeasurements");
            final Map<Integer, List<Measurement>> availMeasMap = measurementManager.getAvailMeasurements(resourceIds);
            cache.setAvailMeasurementCache(availMeasMap);
            if (debug) {
                watch.markTimeEnd("getAvailMeasurements");
                log.debug("availMeasMap size=" + availMeasMap.size() + ", resourceIds size=" + resourceIds.size());
            }

            // load a cache of the last availability scans (up or down) for the provided downed resources.
            if (debug) watch.markTimeBegin("getLastAvail");
            final Map<Integer, MetricValue> lastAvailMap = availabilityManager.getLastAvail(resourceIds, availMeasMap);
            cache.setLastAvailCache(lastAvailMap);
            if (debug) {
                watch.markTimeEnd("getLastAvail");
                log.info("lastAvailMap size=" + lastAvailMap.size() + ", resourceIds size=" + resourceIds.size());
            }

        } finally {
            if (debug) log.debug("buildMeasurementCacheForSecondaryCheck: cache=" + cache + ", time=" + watch);
        }

        return cache;
    }

    private boolean isLoggingEnabled() {
        return log.isDebugEnabled();
    }

}
