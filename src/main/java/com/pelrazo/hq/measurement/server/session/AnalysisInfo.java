package com.pelrazo.hq.measurement.server.session;

import com.pelrazo.hq.measurement.shared.BaselineManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.measurement.ext.ProblemCount;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementDAO;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Analysis state for one resource. The problem maps are filled by setProblems, while metrics and
 * baselines load on first use and stay cached.
 */
public class AnalysisInfo {

    private MeasurementDAO measurementDAO;
    private ResourceManager resourceManager;
    private BaselineManager baselineManager;

    private AppdefEntityID aid;

    private Map dataMap = null;
    private Map alertMap = new HashMap();
    private Map overMap = new HashMap();
    private Map underMap = new HashMap();
    private Map baselines = null;

    private Collection metrics = null;

    private long begin, end; // Time range for analysis

    @Autowired
    public AnalysisInfo(MeasurementDAO measurementDAO,
                        ResourceManager resourceManager,
                        BaselineManager baselineManager) {
        this.measurementDAO = measurementDAO;
        this.resourceManager = resourceManager;
        this.baselineManager = baselineManager;
    }
    
    /**
     * Get input ID
     */
    public AppdefEntityID getAppdefEntityID() {
        return aid;
    }

    /**
     * Set input ID
     */
    void setAid(AppdefEntityID aid) {
        this.aid = aid;
    }

    /**
     * Set the begin time
     */
    void setBegin(long begin) {
        this.begin = begin;
    }

    /**
     * Set the end time
     */
    void setEnd(long end) {
        this.end = end;
    }

    /**
     * Get the dataMap keyed off of measurement ID. Each value is a double array
     * which represents an aggregate data point.
     */
    public Map getDataMap() {
        if (dataMap == null) {
            throw new IllegalArgumentException("DataMap in uninitialized");
        }
        return dataMap;
    }
    
    /**
     * Map DataPoints to Measurement ID's 
     * @param data Map
     */
    public void setDataMap(Map data) {
        // Passing null returns getDataMap to its uninitialised state.
        dataMap= data;
    }

    /**
     * Helper method to get a measurement ID's aggregates
     */
    public double[] getData(Integer mid) {
        return (double[]) getDataMap().get(mid);
    }

    /**
     * Get the alert map, keyed off of measurement ID
     */
    public Map getAlertMap() {
        return alertMap;
    }

    /**
     * Helper method to return an alert count
     */
    public ProblemCount getAlertCount(Integer mid) {
        return (ProblemCount) getAlertMap().get(mid);
    }

    /**
     * Get the everything-over map, keyed off of measurement ID
     */
    public Map getOverMap() {
        return overMap;
    }

    /**
     * Helper method to return an over count
     */
    public ProblemCount getOverCount(Integer mid) {
        return (ProblemCount) getOverMap().get(mid);
    }

    /**
     * Get the everything-under map, keyed off of measurement ID
     */
    public Map getUnderMap() {
        return underMap;
    }

    /**
     * Helper method to return an under count
     */
    public ProblemCount getUnderCount(Integer mid) {
        return (ProblemCount) getUnderMap().get(mid);
    }

    /**
     * Set several different counts that are returned as part of the problem
     * report
     */
    public void setProblems(List problemCounts) {
        for (Iterator it = problemCounts.iterator(); it.hasNext();) {
            ProblemCount pc = (ProblemCount) it.next();

            switch (pc.getProblemType()) {
            case OOBAnalyzer.PROBLEM_ALERT:
                alertMap.put(pc.getMetricId(), pc);
                break;
            case OOBAnalyzer.PROBLEM_OVER:
                overMap.put(pc.getMetricId(), pc);
                break;
            case OOBAnalyzer.PROBLEM_UNDER:
                underMap.put(pc.getMetricId(), pc);
                break;
            }
        }
    }

    /**
     * Get the metrics being analyzed
     */
    Collection<Measurement> getMetrics() {
        // aid must be set, and setProblems called, before the first call. Filtering uses the maps
        // as they are then, and the cached result is never refiltered.
        if (metrics == null) {
            // Set the metrics
            Resource resource = resourceManager.findResource(aid);
            metrics = measurementDAO.findEnabledByResource(
                resource, true);

            // Get rid of measurements that were not
            // alerting/underUtil/overUtil
            for (Iterator<Measurement> it = metrics.iterator(); it.hasNext();) {
                Measurement dm = it.next();
                Integer mid = dm.getId();
                if (!alertMap.containsKey(mid) && !overMap.containsKey(mid) &&
                    !underMap.containsKey(mid)) {
                    it.remove();
                }
            }
        }

        return metrics;
    }

    /**
     * Get cached baseline objects for use
     */
    public Map getBaselines() {
        // Loaded once for the aid seen on the first call, and any failure is wrapped in
        // SystemException. Changing aid later does not reload.
        if (baselines == null) {
            try {
                baselines = baselineManager.findBaselinesForResource(aid);
            } catch (Exception e) {
                throw new SystemException(e);
            }
        }
        return baselines;
    }

    /**
     * Get a baseline for a particular measurement
     */
    public Baseline getBaseline(Integer mid) {
        Map baselines = getBaselines();

        // Returns null if there is no baseline for the measurement
        return (Baseline) baselines.get(mid);
    }

    /**
     * Get the begin time
     */
    public long getBegin() {
        return begin;
    }

    /**
     * Get the end time
     */
    public long getEnd() {
        return end;
    }

}
