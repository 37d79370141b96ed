/*
 * Declares session-scoped baseline operations: storing explicit mean, min and max values,
 * recalculating over a time range, saving or removing baselines for resources and templates,
 * enabling automatic baselines and listing metrics due for calculation. Every method takes a
 * session ID first and can fail on session timeout or a missing session; all but the metric
 * listing also declare PermissionException.
 */
package com.pelrazo.hq.bizapp.shared;

import java.util.List;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.measurement.BaselineCreationException;
import org.hyperic.hq.measurement.MeasurementNotFoundException;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.shared.BaselineValue;

public interface BaselineBoss {
	/**
	 * Stores the given mean, min and max as the baseline of measurement dmId and returns the
	 * stored Baseline.
	 */
	public Baseline saveBaseline(int sessionID, Integer dmId, Double mean,
				      Double min, Double max)
        throws BaselineCreationException, PermissionException, 
	       SessionTimeoutException, SessionNotFoundException, 
               MeasurementNotFoundException;

	/**
	 * begin and end bound the time range. With save, the recalculated baseline is also stored.
	 */
	public BaselineValue recalculateBaseline(int sessionID, Integer dmId,
					    long begin, long end,
					    boolean save)
        throws BaselineCreationException, PermissionException, 
	       SessionTimeoutException, SessionNotFoundException, 
               MeasurementNotFoundException;
	
	/**
	 * Saves baselines for one resource's measurements over the begin to end range.
	 */
	public void saveBaselines(int sessionID, AppdefEntityID id, long begin, long end) 
        throws BaselineCreationException, PermissionException, SessionTimeoutException, SessionNotFoundException;
	
	public void removeBaselines(int sessionID, AppdefEntityID[] ids, Integer[] tpls) 
        throws SessionTimeoutException, SessionNotFoundException, PermissionException;
	
	public void saveCalcBaselines(int sessionID)
		throws BaselineCreationException, PermissionException,
		SessionTimeoutException, SessionNotFoundException;

	/**
	 * Multi-resource form that narrows by template IDs and, unlike the single-resource form, can
	 * also report a missing measurement.
	 */
	public void saveBaselines(int sessionID, AppdefEntityID[] id, Integer tpls[], long begin, long end) 
		throws SessionTimeoutException, SessionNotFoundException, MeasurementNotFoundException, BaselineCreationException, PermissionException;

	public void enableAutoBaselines(int sessionID, AppdefEntityID[] ids, Integer[] tpls) throws SessionTimeoutException,SessionNotFoundException,PermissionException;

	/**
	 * Needs only a valid session; no permission failure is declared.
	 */
	public List<Measurement> findMetricsForBaselineCalculation(int sessionID) throws SessionNotFoundException, SessionTimeoutException;
}
