package com.pelrazo.hq.measurement.server.session;

import com.pelrazo.hq.measurement.shared.BaselineManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.common.util.MessagePublisher;
import org.hyperic.hq.measurement.BaselineCreationException;
import org.hyperic.hq.measurement.ext.BaselineChangeEvent;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.BaselineDAO;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementDAO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BaselineManagerImpl implements BaselineManager {
    private final Log log = LogFactory.getLog(BaselineManagerImpl.class);

    private BaselineDAO baselineDAO;
    private MeasurementDAO measurementDAO;
    private ResourceManager resourceManager;
    private PermissionManager permissionManager;
    private MessagePublisher sender;
    private OOBAnalyzer analyzer;

    @Autowired
    public BaselineManagerImpl(BaselineDAO baselineDAO, MeasurementDAO measurementDAO,
                               ResourceManager resourceManager, PermissionManager permissionManager,
                               MessagePublisher sender, OOBAnalyzer analyzer) {
        this.baselineDAO = baselineDAO;
        this.measurementDAO = measurementDAO;
        this.resourceManager = resourceManager;
        this.permissionManager = permissionManager;
        this.sender = sender;
        this.analyzer = analyzer;
    }

    private void publishBaseline(Baseline bval) {
        Integer mid = bval.getMeasurement().getId();
        analyzer.setBaseline(bval);
        sender.publishMessage("topic/eventsTopic",
                new BaselineChangeEvent(mid, bval.getMean(), bval.getMinExpectedVal(),
                        bval.getMaxExpectedVal()));
    }

    /**
     * Create or update a {@link Baseline} for the {@link Measurement} with the
     * given id.
     * 
     * @param subject subject attempting to save the baseline.
     * @param mid The measurement id.
     * @param computeTime The timestamp of when the baseline was calculated.
     * @param userEntered True for user entered or false if automatically
     *        computed.
     * @param mean The mean value.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return The {@link Baseline}.
     * @throws PermissionException if user does not have modify permissions on
     *         the baseline measurement.
     * @throws BaselineCreationException Unable to create {@link Baseline}.
     */
    public Baseline saveBaseline(AuthzSubject subject, Integer mid, long computeTime,
                                  boolean userEntered, Double mean, Double min, Double max)
        throws BaselineCreationException, PermissionException {
        Measurement dm = measurementDAO.findById(mid);
        Baseline bl = dm.getBaseline();
        AppdefEntityID aeid = new AppdefEntityID(dm.getAppdefType(), dm.getInstanceId());
        permissionManager.checkModifyPermission(subject.getId(), aeid);

        if (bl == null) {
            bl = baselineDAO.create(dm, computeTime, userEntered, mean, min, max);
        } else {
            bl.update(computeTime, userEntered, mean, min, max);
        }
        publishBaseline(bl);
        return bl;
    }

    /**
     * Create or update a {@link Baseline} for the {@link Measurement} with the
     * given id.
     * @param mid The measurement id.
     * @param computeTime The timestamp of when the baseline was calculated.
     * @return The {@link Baseline}.
     * @param values double[3] array containing min/mean/max or null
     * @throws BaselineCreationException Unable to create {@link Baseline}.
     */
    public Baseline saveCalcBaseline(Integer mid, long computeTime, double[] values)
        throws BaselineCreationException {
        Measurement dm = measurementDAO.findById(mid);
        Baseline bl = dm.getBaseline();

        // If there is not an existing baseline object create one here
        if (bl == null) {
            if (values == null) {
                bl = baselineDAO.create(dm, computeTime, false, null, null, null);
                log.debug("Created placeholder baseline for mid=" + mid + " with computeTime=" +
                          computeTime);
            } else {
                bl = baselineDAO.create(dm, 
                                        computeTime,
                                        false, 
                                        new Double(values[1]), // mean
                                        new Double(values[0]), // low
                                        new Double(values[2])); // high
                log.debug("Created new baseline for mid=" + mid + " mean value=" +
                          bl.getMean() + " for computeTime=" + computeTime);
            }
        } else {
            log.debug("Baseline value before update for mid=" + mid +
                      " mean value=" + bl.getMean() + " for computeTime=" +
                      bl.getComputeTime());
            
            if (values == null) {
                bl.setComputeTime(computeTime);
                log.debug("Updated baseline for mid=" + mid + " with computeTime=" +
                        computeTime);
            } else {
                bl.update(computeTime,
                          false, 
                          new Double(values[1]), // mean
                          new Double(values[0]), // low
                          new Double(values[2])); // high
                log.debug("Updated baseline for mid=" + mid + " mean value=" +
                          bl.getMean() + " for computeTime=" + computeTime);
            }
        }

        if (values != null){
            publishBaseline(bl);
        }

        return bl;
    }

    @Transactional(readOnly = true)
    public Baseline findBaseline(AuthzSubject subject, Integer mid){
        Measurement m = measurementDAO.findById(mid);
        if(m.getBaseline() != null){
            return m.getBaseline();
        }
        return null;
    }

    /**
     * Get all {@link Baseline}s for the specified entity id.
     * 
     * @param id The {@link AppdefEntityID} to get {@link Baseline}s for.
     * @return The {@link Map} containing the {@link Measurement} id as the key
     *         and the {@link Baseline} for the specified entity id.
     */
    @Transactional(readOnly = true)
    public Map<Integer, Baseline> findBaselinesForResource(AuthzSubject subject, AppdefEntityID id) {
        return findBaselinesForResource(id);
    }

    @Transactional(readOnly = true)
    public Map<Integer, Baseline> findBaselinesForResource(AppdefEntityID id) {
    	
        Collection<Baseline> baselines = baselineDAO.findByInstance(id.getType(), id.getID());
        Map<Integer, Baseline> map = new HashMap<Integer, Baseline>();
        for (Baseline b : baselines) {
            map.put(b.getMeasurement().getId(), b);
        }
        return map;
    }

    public void removeBaseline(AuthzSubject subject, Integer mid) throws PermissionException {
        Measurement m = measurementDAO.findById(mid);
        permissionManager.checkModifyPermission(subject.getId(),
                                                new AppdefEntityID(m.getAppdefType(), m.getInstanceId()));
        measurementDAO.removeBaseline(m);
    }

    public void removeBaselines(AuthzSubject subject, AppdefEntityID[] aeids, Integer[] tids)
        throws PermissionException {
        for (int i = 0; i < aeids.length; i++) {
            permissionManager.checkModifyPermission(subject.getId(), aeids[i]);
            List<Measurement> metrics = measurementDAO.findByTemplatesForInstance(tids,
                    resourceManager.findResource(aeids[i]));
            for (Measurement measurement : metrics) {
                measurementDAO.removeBaseline(measurement);
            }
        }
    }

    public void enableAutoBaselines(AuthzSubject subject, AppdefEntityID[] aeids, Integer[] tids)
        throws PermissionException {
        for (int i = 0; i < aeids.length; i++) {
            for (int j = 0; j < tids.length; j++) {
                Baseline b = baselineDAO.findByTemplateForInstance(tids[j], aeids[i].getId());
                b.setUserEntered(false);
            }
        }
    }

    @Transactional(readOnly = true)
    public List<Measurement> findMetricsForBaselineCalculation(long window, int max) {
        long range = System.currentTimeMillis() - window;
    	return baselineDAO.findMeasurementsForBaselines(true, range, max);
    }

}
