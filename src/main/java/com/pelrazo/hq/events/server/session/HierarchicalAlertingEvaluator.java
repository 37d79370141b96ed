package com.pelrazo.hq.events.server.session;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.events.server.session.AlertDefinition;
import org.hyperic.hq.events.server.session.AvailabilityDownAlertDefinitionCache;
import org.hyperic.hq.events.shared.AlertDefinitionManager;
import org.hyperic.hq.events.shared.HierarchicalAlertingManager;
import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.hq.measurement.server.session.DataPoint;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.ResourceDataPoint;
import org.hyperic.hq.product.AvailabilityMetricValue;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.util.TimeUtil;

/**
 * The HierarchicalAlertingEvaluator contains logic to evaluate a
 * {@link MeasurementEvent} for viability.
 *
 */
public class HierarchicalAlertingEvaluator implements HierarchicalAlertingManager {
    
    /**
     * Suppression rules only ever apply to availability "down" events; any other value passes
     * through unchanged.
     */
    private final Log log = LogFactory.getLog(HierarchicalAlertingEvaluator.class);
    
    private static final String BUNDLE = "com.pelrazo.hq.events.Resources";

    private static final double AVAIL_DOWN = 0;
    private static final double AVAIL_UP = 1;
    
    private HierarchicalAlertingCache cache = null;
    private AvailabilityDownAlertDefinitionCache availabilityDownAlertDefinitionCache;
    private AlertDefinitionManager alertDefinitionManager;
    private AuthzSubjectManager authzSubjectManager;

    
    /**
     * Leaves the cache and all managers null.
     */
    public HierarchicalAlertingEvaluator() {
    }

    public HierarchicalAlertingEvaluator(HierarchicalAlertingCache cache,
                                         AvailabilityDownAlertDefinitionCache
                                         availabilityDownAlertDefinitionCache,
                                         AlertDefinitionManager alertDefinitionManager,
                                         AuthzSubjectManager authzSubjectManager) {
        this.cache = cache;
        this.availabilityDownAlertDefinitionCache = availabilityDownAlertDefinitionCache;
        this.alertDefinitionManager = alertDefinitionManager;
        this.authzSubjectManager = authzSubjectManager;
    }
    
    /**
     * Suppresses measurement events that are irrelevant within the
     * hierarchical alerting world view.
     *
     * @param events The collection of measurement events.
     * @param isFromAgent Indicates if event is coming from agent or HQ (secondary availability check)
     */
    public void suppressMeasurementEvents(Map<Integer, MeasurementEvent> events,
                                          boolean isFromAgent) {
        final boolean debug = isLoggingEnabled();
        // Taken before any removal so the log reports the original total.
        long numOfAllEvents = events.size();
        // Keys are collected and removed only after iteration, because removing through the map
        // while iterating its key set fails fast.
        List<Integer> suppressedEventsKey = new ArrayList<Integer>();
        try {
            MeasurementEvent event = null;
            for (Iterator<Integer> it=events.keySet().iterator(); it.hasNext(); ) {
                Integer resourceIdKey = it.next();
                try {
                    // The resource comes from the first availability measurement; an event without
                    // one is kept and only warned about.
                    Measurement m = this.cache.getAvailMeasurement(resourceIdKey);
                    if (m != null) {
                        Resource r = m.getResource();
                        event = events.get(resourceIdKey);
                        if (suppressAvailabilityEvent(event, r, isFromAgent)) {
                            suppressedEventsKey.add(resourceIdKey);
                        }
                    } else 
                        log.warn("No availability measurement object for resource id=" + resourceIdKey);  
                }  catch (Throwable e) {
                    // A failure on one event is logged, the event is kept, and the remaining
                    // events are still evaluated.
                    log.error("Error processing event[" + event + "]: " + e.getMessage(), e);
                } 
            }
            
            // clean up suppressed events
            for (Integer key : suppressedEventsKey)
                events.remove(key);
            
        } finally {
            if (debug || suppressedEventsKey.size() > 0)
                log.debug("suppressMeasurementEvents: num suppressed="+suppressedEventsKey.size()
                          + " of "+numOfAllEvents+", isFromAgent="+isFromAgent);
        }
    }
    
    /**
     * Check to see if the measurement event should be suppressed (hence, "not sent to the
     * alerting subsystem")
     *
     * @param event The measurement event to check
     * @return true if this event should not be sent to alerting, false otherwise
     */
    protected boolean suppressAvailabilityEvent(MeasurementEvent event, Resource childResource,
                                                boolean isFromAgent) {
        // Only down events can be suppressed.
        if (event.getValue().getValue() != AVAIL_DOWN)
            return false;
        if (this.cache == null) {
            log.warn("Unable to evaluate measurement event because the measurement "+
                    "cache is null.");
            return false;
        }
        
        // Events from a resource whose prototype has this name are never suppressed.
        if ((null != childResource.getPrototype()) &&
                (null != childResource.getPrototype().getName())) {
            if (childResource.getPrototype().getName().equalsIgnoreCase("VMware vCenter")) {
                return false;
            }
        }

        final boolean debug = isLoggingEnabled();
        // Looked up by the event's instance id, i.e. as a measurement id. A stale event is
        // suppressed before any parent is examined; the timestamp in the debug message is safe
        // because staleness requires a non-null value.
        final AvailabilityMetricValue lastAvailChild = this.cache.getLastAvail(event.getInstanceId());
        
        // check to see if the event is stale
        if (isAvailabilityEventStale(event, lastAvailChild)) {
            if (debug) {
                String[] msgParams = {event.toString(),
                      new Date(event.getTimestamp()).toString(),
                      childResource.getName(),
                      new Date(lastAvailChild.getStartTime()).toString()};
                log.debug(buildMessage("event.alert.hierarchical.stale.suppress", msgParams));
            }
            return true;
        }

        // Resources being deleted asynchronously are always suppressed. A platform never reaches
        // the inventory-parent loop below; its outcome depends only on the virtual and network
        // strategies.
        if (childResource.isInAsyncDeleteState()) {
            return true;
        }
                
        // check to see if it's a platform down data point for reached platforms that have network 
        // appliance parents
        if (childResource.getResourceType().getAppdefType() == AppdefEntityConstants.APPDEF_TYPE_PLATFORM)
            return suppressPlatformDownDataPoint(childResource, event);
            
        // get the parent
        final List<Measurement> availabilityMeasurements = this.cache.getAvailMeasurementsParentInventory(childResource.getId());
        // in case we have no parent, just return false
        if (availabilityMeasurements == null || availabilityMeasurements.isEmpty()) {
            return false;
        }

        // The first parent that justifies suppression ends the loop. Parents with no cached
        // availability are skipped, and parent values other than exactly 0 or 1 match neither
        // branch.
        boolean suppress = false;
        for (Measurement m : availabilityMeasurements) {
            AvailabilityMetricValue lastAvailParent = this.cache.getLastAvail(m.getId());
            if (lastAvailParent == null) {
                if (debug) {
                    log.debug("Last availability metric value is null for measurement id="+m.getId());
                }
                continue;
            } 
                
            // 1. if parent is down 
            if (lastAvailParent.getValue() == AVAIL_DOWN) {
                // check to see if it's a down platform requiring secondary check and suppress if so
                if (m.getAppdefType() == AppdefEntityConstants.APPDEF_TYPE_PLATFORM) {
                    // A down platform parent is first tested through its own virtual and network
                    // parents.
                    suppress = suppressPlatformDownDataPoint(m.getResource(), event);
                    if (suppress)
                        return suppress;
                }
                                   
                // check if there is an availability down alert for this resource
                if (!isAvailabilityDownAlertInCache(m.getEntityId())) {
                    // A down parent suppresses only if it has an active availability-down alert;
                    // otherwise the child's event still goes to alerting.
                    if (debug)
                        log.debug("No availability 'down' alert exists for parent resource "+ m.getEntityId());
                    continue;
                } else
                    suppress = true; 
                
                if (suppress) {
                   if (debug) {
                       String[] msgParams = {event.toString(),
                          new Date(event.getTimestamp()).toString(),
                             m.getResource()!= null ? m.getResource().getName() : "null",
                          childResource.getName()};
                      log.debug(buildMessage("event.alert.hierarchical.inventory.suppress", msgParams));
                   }
                   break;
                }
            } else if (lastAvailParent.getValue() == AVAIL_UP) {
                // 2. parent is up: check the child's and the parent's availability timing
                Measurement childAvailMeas = this.cache.getAvailMeasurement(childResource.getId());
                
                // The timing rule is tried first; the rule based on the parent's event in this
                // batch runs only if timing does not suppress.
                suppress = suppressAvailabilityEvent(event, childAvailMeas, m, lastAvailChild, lastAvailParent, isFromAgent);
                if (!suppress) {
                    MeasurementEvent parentEvent = this.cache.getMeasurementEvent(m.getResource().getId());
                    suppress = suppressAvailabilityEvent(event, parentEvent, lastAvailParent);
                }                
                if (suppress) {
                    break;
                }
            }
        }
        
        return suppress;
    }
    
    /*
     * Determine if the availability event is stale: a "down" event is stale when the
     * current availability is "up" and started after the event's timestamp.
     * @param event Up/Down measurement event for a child resource 
     * @param childAvail Child's current availability
     * @return boolean Should event be suppressed?
     */
    protected boolean isAvailabilityEventStale(MeasurementEvent event, AvailabilityMetricValue childAvail) {
        // Example: child down event at 1000, child currently up since 2000 gives stale. Up since
        // exactly 1000 is not stale.
        if (event.getValue().getValue() == AVAIL_DOWN &&
            childAvail != null &&
            childAvail.getValue() == AVAIL_UP &&
            childAvail.getStartTime() > event.getTimestamp()) {
                return true;
        }
        
        return false;
    }

    /*
     * Determine if we should suppress this event. 
     * 
     * Suppress a "down" event of a child if the parent's event is also "down", is not newer than
     * the child's event and not older than the start of the parent's current availability.
     *       
     * @param event Up/Down measurement event for a child resource 
     * @param parentEvent event about the parent computed during this deluge
     * @param availParent		The parent's current availability
     * @return boolean Should event be suppressed?
     */
    protected boolean suppressAvailabilityEvent(MeasurementEvent event, MeasurementEvent parentEvent, AvailabilityMetricValue availParent) {
        if (event.getValue().getValue() != AVAIL_DOWN)
            return false;
        // Without a parent event in this batch this rule never suppresses. Example: parent
        // availability started at 800, parent down event at 900, child down event at 1000 gives
        // suppression. A parent event at 1100, or at 700, does not.
        if (parentEvent != null) {
            final boolean debug = isLoggingEnabled();
            boolean suppress = false;
            
            // check timestamp of parent event and last parent avail
            if (parentEvent.getValue().getValue() == AVAIL_DOWN &&
            	parentEvent.getTimestamp() <= event.getTimestamp() &&
            	parentEvent.getTimestamp() >= availParent.getStartTime()) {
            		suppress = true;
            }
            if (suppress && debug) {
            		String[] msgParams = {event.toString(),
                                          new Date(event.getTimestamp()).toString(),
                                          parentEvent.toString(),
                                          new Date(availParent.getStartTime()).toString()};
            		log.debug(buildMessage("event.alert.hierarchical.parentDown.suppress", msgParams));
            }
            return suppress;
        }
        return false;
    }    
    
    /**
     * Check to see if the measurement event should be suppressed (hence, "not sent to the
     * alerting subsystem").  This one is for the case when the parent is up.
     *
     * @param event event For a child resource 
     * @param childAvailMeas Availability measurement for the child 
     * @param parentAvailMeas Availability measurement for the parent 
     * @param availChild Child's last availability
     * @param availParent Parent's last availability
     * @return boolean Should event be suppressed?
     */
    protected boolean suppressAvailabilityEvent(MeasurementEvent event, Measurement childAvailMeas,
                                                Measurement parentAvailMeas,
                                                AvailabilityMetricValue availChild,
                                                AvailabilityMetricValue availParent,
                                                boolean isFromAgent) {
        if (event.getValue().getValue() != AVAIL_DOWN)
            return false;
        if (availParent != null) {
            final boolean debug = isLoggingEnabled();
            boolean suppress = false;
            
            // how long the parent's current availability has lasted
            long availParentDuration = availParent.getTimestamp() - availParent.getStartTime();
            
            // Applies only to secondary checks, not to agent events. The parent must be up, polled
            // at least as often as the child, and up for no longer than one parent interval.
            // Example: parent interval 60000, child 300000, parent up for 30000 gives suppression;
            // up for 120000 does not.
            if (!isFromAgent && availParent.getValue() == AVAIL_UP &&
                parentAvailMeas.getInterval() <= childAvailMeas.getInterval() && 
                availParentDuration <= parentAvailMeas.getInterval())
                suppress = true;
            
            if (suppress && debug) {
                String[] msgParams = {event.toString(),
                          new Date(event.getTimestamp()).toString(),
                          childAvailMeas.getResource()!= null ? childAvailMeas.getResource().getName() : "null",
                          parentAvailMeas.getResource()!= null ? parentAvailMeas.getResource().getName() : "null",
                          new Date(availParent.getStartTime()).toString()};
                log.debug(buildMessage("event.alert.hierarchical.parentUp.suppress", msgParams));
            }
            return suppress;
        }
        return false;
    }
    
    /**
     * Both true and false are cached per entity id. A lookup failure returns false without
     * caching, so the next call queries again.
     */
    private boolean isAvailabilityDownAlertInCache(AppdefEntityID id) {
        Boolean availabilityDown = availabilityDownAlertDefinitionCache.get(id);
        if (availabilityDown != null) {
            return availabilityDown.booleanValue();
        }
        
        boolean value = false;
        try {
            AuthzSubject hqadmin =
                authzSubjectManager.getSubjectById(AuthzConstants.rootSubjectId);
            Collection<AlertDefinition> alertDefs =
                alertDefinitionManager.findAlertDefinitions(hqadmin, id);
            for (AlertDefinition def : alertDefs) {
                // Only an active availability definition counts; the first match ends the search.
                if (def.isActive() && def.isAvailability(false)) {
                    value = true;
                    break;
                }
            }
    
            availabilityDownAlertDefinitionCache.put(id, value);
            return value;
        } catch (Exception e) {
            log.error("Could not get alert definitions for "+id, e);
        }
        
        return value;
    }

    /**
     * A null platform is never suppressed. The network strategy runs only when the virtual one
     * does not suppress.
     */
    private boolean suppressPlatformDownDataPoint(Resource platform, MeasurementEvent event) {
        if (platform == null)
            return false;
        boolean suppress = suppressUsingVirtualStrategy(platform, event);
        if (!suppress)
            suppress = suppressUsingNetworkStrategy(platform, event);
        return suppress;
    }
    
    private boolean suppressUsingVirtualStrategy(Resource platform, MeasurementEvent event) {
        // some virtual platform down states?
        final List<Measurement> availabilityMeasurements = this.cache.getAvailMeasurementsParentVirtual(platform.getId());
        if (availabilityMeasurements == null || availabilityMeasurements.isEmpty())
            return false;
        
        boolean suppress = false;
        boolean debug = isLoggingEnabled();
        for (Measurement m : availabilityMeasurements) {
            // Values are compared exactly, so only these three values count as down.
            MetricValue last = this.cache.getLastAvail(m.getId());
            // the special negative availability values and "down" count as down states
            if (last != null && (last.getValue() == -0.02 || 
                last.getValue() == -0.01 ||
                last.getValue() == AVAIL_DOWN)) {
                suppress = true;
                if (debug) {
                    String[] msgParams = {event.toString(), m.getResource() != null ? m.getResource().getName() : "null", 
                           platform.getName()};
                    log.debug(buildMessage("event.alert.hierarchical.virtual.suppress", msgParams));
                }
                break; 
            }
        }
        
        return suppress;
    }
    
    private boolean suppressUsingNetworkStrategy(Resource reachedPlatform, MeasurementEvent event) {
        // is the parent down or non-existent?
        final List<Measurement> availabilityMeasurements =
            this.cache.getAvailMeasurementsParentNetwork(reachedPlatform.getId());
        if (availabilityMeasurements == null || availabilityMeasurements.isEmpty()) {
            return false;
        }
            
        boolean suppress = false;
        boolean debug = isLoggingEnabled();
        for (Measurement m : availabilityMeasurements) {
            MetricValue last = this.cache.getLastAvail(m.getId());
            
            // if the availability issue is in the network appliance parent then
            // check for an availability down alert for the parent
            if (last != null && last.getValue() == AVAIL_DOWN) {
                // A down network parent suppresses only if it has an active availability-down
                // alert.
                if (!isAvailabilityDownAlertInCache(m.getEntityId())) {
                    if (debug)
                        log.debug("No availability 'down' alert exists for parent resource "+ m.getEntityId());
                    continue;
                } else
                    suppress = true; 
                if (suppress) {
                    if (debug) {
                        String[] msgParams = {event.toString(), m.getResource() != null ? m.getResource().getName() : "null", 
                               reachedPlatform.getName()};
                        log.debug(buildMessage("event.alert.hierarchical.network.suppress", msgParams));
                    }
                    break;
                }
            }
        }
        
        return suppress;
    }

    /**
     * Performs the check of secondary availability.  Determine whether or not we should really
     * send along this event.
     * @param downPlatforms data points of the down platforms, keyed by platform resource id;
     * downPlatforms will be modified by this method
     */
    public void performSecondaryAvailabilityCheck(Map<Integer/*platform Id*/, ResourceDataPoint> downPlatforms) {
        // downPlatforms is keyed by platform resource id. Only platforms that are keys of the
        // child network cache are re-examined; other entries are left untouched.
        final boolean debug = isLoggingEnabled();
        long numOfUpPlatforms = 0;
        try {
            
            // Without child network data, downPlatforms is returned unchanged.
            if (this.cache == null || this.cache.getAvailMeasurementChildNetworkCache() == null ||
            	this.cache.getAvailMeasurementChildNetworkCache().isEmpty() ) {
                return;
            }
            
            final Set<Integer /*resourceId*/> resourceIds = this.cache.getAvailMeasurementChildNetworkCache().keySet();
            
            ResourceDataPoint dp = null;
            // iterate over the collection, determining the true state of the down platform
            for (Iterator<Integer /*resourceid*/> downIter = resourceIds.iterator(); downIter.hasNext(); ) {
                Integer downKey = downIter.next();
                // dp is null when a platform in the child network cache is not down; the validity
                // check returns true for null, so such keys are skipped.
                dp = downPlatforms.get(downKey);
                // for each down platform, see if any reached devices show up
                if (!isFirstAvailabilityCheckValid(dp)) {
                    // A reached child contradicts the down state. If the platform's cached
                    // availability is still down, the entry becomes a synthetic up point stamped
                    // now; otherwise it is removed. Either way it no longer reports down.
                    AvailabilityMetricValue parentAvail = this.cache.getLastAvail(dp.getMeasurementId());
                    if (parentAvail != null && parentAvail.getValue() == AVAIL_DOWN) {
                        DataPoint up = new DataPoint(dp.getMeasurementId().intValue(), AVAIL_UP, System.currentTimeMillis());
                        downPlatforms.put(downKey, new ResourceDataPoint(dp.getResource(), up));
                    } else 
                        downPlatforms.remove(downKey);
                        
                    numOfUpPlatforms++;
                    if (debug) {
                        String[] msgParams = {dp.getResource().getName()};
                        log.debug(buildMessage("event.alert.hierarchical.secondaryAvailabilityCheck.unmark", msgParams));
                    }
                }
            }
        } finally {
            // The size is taken after modification, so it counts entries still present.
            if (debug)
                log.debug("performSecondaryAvailabilityCheck: num of UP platforms="+numOfUpPlatforms+
                          " of "+downPlatforms.size());
        }
    }
    
    /**
     * Check to determine if the datapoint should be sent to the alerting subsystem.
     * Check to see if any reached children have contradicting availability data.
     * Return false if any contradicting data found.
     * @param dp ResourceDataPoint possibly indicating an 'unreachable host' condition on a reached device.
     * @return true if dp is "valid", false otherwise
     */
    protected boolean isFirstAvailabilityCheckValid(ResourceDataPoint dp) {
        // Anything other than a down point with a resource is treated as valid.
        if (this.cache == null || dp == null || dp.getResource() == null || dp.getValue() != AVAIL_DOWN) {
            return true;
        }
        boolean isValid = true;
        final boolean isDebugLogging = isLoggingEnabled();
        final List<Measurement> childResourceMeasurements = this.cache.getAvailMeasurementsChildNetwork(dp.getResource().getId());
        // A platform with no reached children keeps its down state.
        if (childResourceMeasurements == null)
            return isValid;
        // need to iterate over the set of reached devices to see if any have not been marked 'down' by
        // the agent.  If any are not down, then the secondary check is invalid.
        for (Iterator<Measurement> childIter = childResourceMeasurements.iterator(); childIter.hasNext(); ) {
            Measurement m = childIter.next();
            if (m.getResource() != null) {
                // check to see if the child is also marked for secondary check and is marked down
                Integer childKey = m.getResource().getId();
                // Children already down for the secondary check report nothing new, so they are
                // skipped.
                if (this.cache.isDownPlatform(childKey)) {
                    ResourceDataPoint cdp = this.cache.getDownPlatformDataPoint(childKey);
                    if (cdp.getValue() == AVAIL_DOWN)
                        // no reason to do the lookup on the child -- it's going to
                        // end up reporting the same availability anyway
                        continue;
                }

                // child not down and not marked for secondary check, so now do the lookup on the child
                AvailabilityMetricValue lastChildAvail = this.cache.getLastAvail(m.getId());
                // One child whose cached availability is exactly up invalidates the down state.
                // Children with no cached value or another value do not.
                if (lastChildAvail != null &&
                    lastChildAvail.getValue() == AVAIL_UP) {
                    isValid = false;
                    if (isDebugLogging) {
                        String[] msgParams = {m.getResource().getName(),
                                              TimeUtil.toString(lastChildAvail.getStartTime()),
                                              dp.getResource().getName()};
                        log.debug(buildMessage("event.alert.hierarchical.secondaryAvailabilityCheck.childUp", msgParams));
                    }
                    break;
                }
            }
        }
        return isValid;
    }
      
    /**
     * Every caller invokes this only when debug logging is on, so the bundle is loaded only then;
     * the params fill the {0}, {1}... placeholders of the keyed pattern.
     */
    private String buildMessage(String key, String[] params) {
        StringBuffer sb = new StringBuffer();      
        MessageFormat messageFormat = new MessageFormat(ResourceBundle.getBundle(BUNDLE).getString(key));
        messageFormat.format(params, sb,  null);
        return sb.toString();        
    }
   
    private boolean isLoggingEnabled() {
        return this.log.isDebugEnabled();
    }
    
}
