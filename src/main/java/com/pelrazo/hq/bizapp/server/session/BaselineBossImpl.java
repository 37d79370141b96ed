package com.pelrazo.hq.bizapp.server.session;

import com.pelrazo.hq.bizapp.shared.BaselineBoss;
import com.pelrazo.hq.measurement.shared.BaselineManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.measurement.BaselineCreationException;
import org.hyperic.hq.measurement.MeasurementNotFoundException;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.shared.BaselineValue;
import org.hyperic.hq.measurement.shared.DataManager;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** This boss is responsible for calculating baselines for measurements and retrieving 
 * baseline information.
 */
@Service
@Transactional
public class BaselineBossImpl
    implements BaselineBoss
{
    protected Log log = LogFactory.getLog(BaselineBossImpl.class.getName());
    
    private Hashtable<Integer, Map<Integer, BaselineValue>> sessionBaselines = new Hashtable<Integer, Map<Integer, BaselineValue>>();
    private BaselineManager baselineManager;
    private DataManager dataManager;
    private MeasurementManager measurementManager;
    private SessionManager sessionManager;
    
    @Autowired
    public BaselineBossImpl(BaselineManager baselineManager, DataManager dataManager,
                            MeasurementManager measurementManager, SessionManager sessionManager) {
        this.baselineManager = baselineManager;
        this.dataManager = dataManager;
        this.measurementManager = measurementManager;
        this.sessionManager = sessionManager;
    }
    
    /** This will create and populate a BaselineValue object.
     */
    private BaselineValue calcBaseline(Measurement meas,
                                       boolean userEntered, long startDate, long endDate)
    {
        double[] data = dataManager.getBaselineData(meas, startDate, endDate);
        BaselineValue val = new BaselineValue();
        val.setComputeTime(System.currentTimeMillis());
        val.setUserEntered(userEntered);
        val.setMean(new Double(data[1]));
        val.setMaxExpectedValue(new Double(data[2]));
        val.setMinExpectedValue(new Double(data[0]));
        return val;
    }


    /** Save a baseline for a given measurement.
     * @return the Baseline 
     */
    public Baseline saveBaseline(int sessionId, Integer metricId,
                                 Double mean, Double minExpectedValue, Double maxExpectedValue)
        throws BaselineCreationException, PermissionException, SessionTimeoutException,
               SessionNotFoundException, MeasurementNotFoundException
    {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        return baselineManager.saveBaseline(subject, metricId, System.currentTimeMillis(), true,
                                            mean, minExpectedValue, maxExpectedValue);
    }

    /** Calculate a baseline for a given measurement, optionally saving it.
     * @return the BaselineValue representing the calculated baseline 
     */
    public BaselineValue recalculateBaseline(int sessionId, Integer metricId,
                                             long startDate, long endDate, boolean save)
        throws BaselineCreationException, PermissionException, SessionTimeoutException,
               SessionNotFoundException, MeasurementNotFoundException
    {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        Measurement meas = measurementManager.getMeasurement(metricId);
        BaselineValue bval = calcBaseline(meas, true, startDate, endDate);
        if (save) {
            baselineManager.saveBaseline(subject, meas.getId(),
                                         bval.getComputeTime(),
                                         bval.getUserEntered(),
                                         bval.getMean(),
                                         bval.getMinExpectedValue(),
                                         bval.getMaxExpectedValue());
        }
        return bval;
    }


    /** Remove baselines for given entity and measurement template identifiers
     */
    public void removeBaselines(int sessionId, AppdefEntityID[] aeids, Integer[] tids)
        throws SessionTimeoutException,
               SessionNotFoundException,
               PermissionException
    {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        baselineManager.removeBaselines(subject, aeids, tids);
    }


    /** Calculate a baseline for an entity for a given time frame. This will
     * calculate and cache the results which can later be saved via 
     * <code>saveCalcBaselines</code>.
     * @param id An {@link AppdefEntityID} object representing the instance on
     * which to calculate.
     * @param startDate The start date over which to calculate.
     * @param endDate The end date over which to calculate.
     * @return Map of metric id's with values being BaselineValue objects
     */
    private Map<Integer, BaselineValue> calcBaselines(int sessionId, AppdefEntityID id,
                                                      long startDate, long endDate)
        throws MeasurementNotFoundException,
               PermissionException,
               SessionTimeoutException,
               SessionNotFoundException
    {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        Map<Integer, BaselineValue> calcValues = new HashMap<Integer, BaselineValue>();
        List<Measurement> mList = measurementManager.findEnabledMeasurements(subject, id, null);

        for (Measurement dm : mList) {
            BaselineValue calcVal = calcBaseline(dm, true, startDate, endDate);
            calcValues.put(dm.getId(), calcVal);
        }

        sessionBaselines.put(new Integer(sessionId), calcValues);
        return calcValues;
    }
    
    
    /** Calculate, cache and save the baselines for an entity.
     * @param id An {@link AppdefEntityID} object representing the instance on
     * which to calculate.
     * @param startDate The start date over which to calculate.
     * @param endDate The end date over which to calculate.
     */
    public void saveBaselines(int sessionId, AppdefEntityID id, long startDate, long endDate)
        throws BaselineCreationException,
               PermissionException,
               SessionTimeoutException,
               SessionNotFoundException
    {
        sessionManager.authenticate(sessionId);
        Map<Integer, BaselineValue> baselines;
        try {
            baselines = calcBaselines(sessionId, id, startDate, endDate);
        } catch (MeasurementNotFoundException e) {
            throw new BaselineCreationException("Measurement instance not found", e);
        }
        saveBaselineValueMap(sessionId, baselines);
    }

    /** Save the baseline data after it has previously been calculated and cached
     */
    public void saveCalcBaselines(int sessionId)
        throws BaselineCreationException,
               PermissionException,
               SessionTimeoutException,
               SessionNotFoundException
    {
        sessionManager.authenticate(sessionId);
        Map<Integer, BaselineValue> baselines =
                sessionBaselines.get(new Integer(sessionId));

        if (baselines == null) {
            // nothing was cached
            return;
        }
        saveBaselineValueMap(sessionId, baselines);
    }
    
    private void saveBaselineValueMap(int sessionId, Map<Integer, BaselineValue> baselines)
        throws BaselineCreationException, PermissionException, SessionTimeoutException,
               SessionNotFoundException
    {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        
        for (Iterator<Map.Entry<Integer, BaselineValue>> i = baselines.entrySet().iterator();
                i.hasNext(); ) {
            Map.Entry<Integer, BaselineValue> entry = i.next();
            BaselineValue bval = entry.getValue();
            baselineManager.saveBaseline(subject, entry.getKey(), bval.getComputeTime(),
                                         bval.getUserEntered(), bval.getMean(), 
                                         bval.getMinExpectedValue(), bval.getMaxExpectedValue());
        }
    }


    /** Save the baseline data based upon given arrays of resources and measurement templates.
     * @param aeids the resources
     * @param mtids measurement templates
     * @param begin begin time
     * @param end end time
     */
    public void saveBaselines(int sessionId, AppdefEntityID[] aeids, Integer[] mtids,
                              long begin, long end)
        throws SessionTimeoutException,
               SessionNotFoundException,
               MeasurementNotFoundException,
               BaselineCreationException,
               PermissionException
    {
        if ((aeids.length < 1) || (mtids.length < 1)) {
            return;
        }
        
        Integer[] iids = new Integer[aeids.length];
        for (int i = 0; i < aeids.length; i++) {
            iids[i] = aeids[i].getId();
        }
        Map<Integer, double[]> dataMap = dataManager.getAggregateDataByMetric(mtids, iids, begin, end, true);
        for (Map.Entry<Integer, double[]> entry : dataMap.entrySet()) {
            Integer mid = entry.getKey();
            double[] data = entry.getValue();
            saveBaseline(sessionId, mid, new Double(data[1]),
                         new Double(data[0]), new Double(data[2]));
        }
    }


    /** Enable auto-baselining on resources for given measurement templates.
     * @param aeids resources
     * @param mtids measurement templates
     */
    public void enableAutoBaselines(int sessionId, AppdefEntityID[] aeids, Integer[] mtids)
        throws SessionTimeoutException,
               SessionNotFoundException,
               PermissionException
    {
        if ((aeids.length < 1) || (mtids.length < 1)) {
            return;
        }

        AuthzSubject subject = sessionManager.getSubject(sessionId);
        baselineManager.enableAutoBaselines(subject, aeids, mtids);
    }

    /** Find the list of metrics to baseline
     * @return the list of (single instances) of {@link Measurement} objects
     */
    @Transactional(readOnly = true)
    public List<Measurement> findMetricsForBaselineCalculation(int sessionId)
        throws SessionNotFoundException, SessionTimeoutException
    {
        sessionManager.authenticate(sessionId);
        // one hour in milliseconds
        long tooLongAgo = 3600000L;
        int maxMetrics = Integer.MAX_VALUE;

        return baselineManager.findMetricsForBaselineCalculation(tooLongAgo, maxMetrics);
    }
}
