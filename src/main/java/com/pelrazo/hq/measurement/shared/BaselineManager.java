package com.pelrazo.hq.measurement.shared;

import java.util.List;
import java.util.Map;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.measurement.BaselineCreationException;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.Measurement;

/**
 * Baselines of measurements: set by hand or computed, looked up, removed, and the measurements due
 * for an automatic computation.
 */
public interface BaselineManager {

    Baseline saveBaseline(AuthzSubject subject, Integer mid, long computeTime, boolean userEntered,
                          Double mean, Double min, Double max)
        throws BaselineCreationException, PermissionException;

    /** values holds min, mean and max, or is null for a placeholder. */
    Baseline saveCalcBaseline(Integer mid, long computeTime, double[] values) throws BaselineCreationException;

    Baseline findBaseline(AuthzSubject subject, Integer mid);

    Map<Integer, Baseline> findBaselinesForResource(AuthzSubject subject, AppdefEntityID id);

    Map<Integer, Baseline> findBaselinesForResource(AppdefEntityID id);

    void removeBaseline(AuthzSubject subject, Integer mid) throws PermissionException;

    void removeBaselines(AuthzSubject subject, AppdefEntityID[] aeids, Integer[] tids) throws PermissionException;

    void enableAutoBaselines(AuthzSubject subject, AppdefEntityID[] aeids, Integer[] tids)
        throws PermissionException;

    /** Enabled measurements without a baseline or with one computed more than window ms ago; at most max. */
    List<Measurement> findMetricsForBaselineCalculation(long window, int max);
}
