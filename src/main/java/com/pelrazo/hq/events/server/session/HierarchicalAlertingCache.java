package com.pelrazo.hq.events.server.session;

import java.util.List;
import java.util.Map;

import org.hyperic.hq.measurement.ext.MeasurementEvent;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.ResourceDataPoint;
import org.hyperic.hq.product.AvailabilityMetricValue;

/**
 * This class is used by {@link HierarchicalAlertingEvaluator} to obtain cached information.
 * It does NOT load any data from the database. All setters initializing internal data structures must be called
 * by someone with knowledge of the database and JPA.
 *
 */
public class HierarchicalAlertingCache {
    /**
     * Every map starts null and any setter may be skipped: each getter treats a null map as having
     * no entry and returns null or false. Maps are keyed by resource id, except lastAvailMap.
     */
    private Map<Integer, MeasurementEvent> eventsCache = null;
    /**
     * Values are ResourceDataPoint, keyed by platform resource id; the presence of a key alone
     * marks the platform for the secondary check.
     */
    private Map downPlatforms = null; 
    /**
     * Values are Lists of Measurement, keyed by resource id, as are the parent and child maps
     * below.
     */
    private Map availMeasMap = null;
    private Map availMeasParentInventoryMap = null;
    private Map availMeasParentVirtualMap = null;
    private Map availMeasParentNetworkMap = null;
    private Map availMeasChildNetworkMap = null;
    /**
     * Keyed by measurement id, not resource id; values are AvailabilityMetricValue.
     */
    private Map lastAvailMap = null;
  
    /**
     * The map is stored by reference, so later changes made through it are visible to lookups.
     */
    public void setEventsCache(Map<Integer, MeasurementEvent> cache) {
        this.eventsCache = cache;
    }
    
    public void setDownPlatformCache(Map cache) {
        this.downPlatforms = cache;
    }
    
    public void setAvailMeasurementCache(Map cache) {
        this.availMeasMap = cache;
    }
    
    public void setLastAvailCache(Map cache) {
        this.lastAvailMap = cache;
    }

    public void setAvailMeasurementParentInventoryCache(Map cache) {
        this.availMeasParentInventoryMap = cache;
    }

    public void setAvailMeasurementParentVirtualCache(Map cache) {
        this.availMeasParentVirtualMap = cache;
    }

    public void setAvailMeasurementParentNetworkCache(Map cache) {
        this.availMeasParentNetworkMap = cache;
    }

    public void setAvailMeasurementChildNetworkCache(Map cache) {
        this.availMeasChildNetworkMap = cache;
    }
    
    /** 
     * @return boolean value indicating if given platform is marked for secondary check
     */    
    public boolean isDownPlatform(Integer resourceId) {
        // Without a map, no platform counts as marked.
        if (this.downPlatforms == null)
            return false;
        else
            return this.downPlatforms.containsKey(resourceId);
    }
       
    /**
     * @param resourceId
     * @return measurement event for given resource id
     */
    public MeasurementEvent getMeasurementEvent(Integer resourceId) {
        MeasurementEvent event = null;
        if (this.eventsCache != null)
            event = this.eventsCache.get(resourceId);
        return event;
    }

    /**
     * @param resourceId
     * @return datapoint for given resource id
     */
    public ResourceDataPoint getDownPlatformDataPoint(Integer resourceId) {
        ResourceDataPoint dp = null;
        if (this.downPlatforms != null) 
            dp = (ResourceDataPoint) this.downPlatforms.get(resourceId);
        return dp;
    }
    
    /**
     * @param resourceId    
     * @return the availability measurement for given resource id
     */
    public Measurement getAvailMeasurement(Integer resourceId) {
        Measurement m = null;
        List measurementList = getAvailMeasurements(resourceId);
        // Only the first availability measurement is used; a missing or empty list gives null.
        if (measurementList != null && !measurementList.isEmpty())
           m = (Measurement) measurementList.get(0);
        
        return m;
    }
    
    /** 
     * Return the availability measurements or null.
     */
    public List getAvailMeasurements(Integer resourceId) {
        if (this.availMeasMap == null)
            return null;
        else
            return (List) this.availMeasMap.get(resourceId);
    }

    /**
     * Return the availability measurement parent by inventory for the
     * specified resource ID.
     * @param resourceId the resource ID
     * @return the availability measurements for the parent resources
     */
    public List getAvailMeasurementsParentInventory(Integer resourceId) {
        if (this.availMeasParentInventoryMap == null)
            return null;
        else
            return (List) this.availMeasParentInventoryMap.get(resourceId);
    }

    /**
     * Return the availability measurement parent by virtual for the
     * specified resource ID.
     * @param resourceId the resource ID
     * @return the availability measurements for the parent resources
     */
    public List getAvailMeasurementsParentVirtual(Integer resourceId) {
        if (this.availMeasParentVirtualMap == null)
            return null;
        else
            return (List) this.availMeasParentVirtualMap.get(resourceId);
    }

    /**
     * Return the availability measurement parent by network for the
     * specified resource ID.
     * @param resourceId the resource ID
     * @return the availability measurements for the parent resources
     */
    public List getAvailMeasurementsParentNetwork(Integer resourceId) {
        if (this.availMeasParentNetworkMap == null)
            return null;
        else
            return (List) this.availMeasParentNetworkMap.get(resourceId);
    }

    /**
     * Return the availability measurement child network cache object.
     * @return A cache of availability measurements for the child resources
     */
    public Map getAvailMeasurementChildNetworkCache() {
        // Returns the stored map itself, or null; the secondary check iterates its key set.
        return this.availMeasChildNetworkMap;
    }

    /**
     * @param resourceId    
     * @return the availability measurements for the child resources of the
     * given resource id.
     */
    public List getAvailMeasurementsChildNetwork(Integer resourceId) {
        if (this.availMeasChildNetworkMap == null)
            return null;
        else
            return (List) this.availMeasChildNetworkMap.get(resourceId);
    }

    /**
     * @param measurementId we want the last availabilty data point for
     * @return The last availability data point
     */
    public AvailabilityMetricValue getLastAvail(Integer measurementId) {
        // Null when no map is set or the measurement has no cached value.
        AvailabilityMetricValue lastAvail = null;
        if (this.lastAvailMap != null)
            lastAvail = (AvailabilityMetricValue) this.lastAvailMap.get(measurementId);
        
        return lastAvail;
    }
    
}
