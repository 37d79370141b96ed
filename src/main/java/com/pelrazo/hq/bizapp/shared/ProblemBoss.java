package com.pelrazo.hq.bizapp.shared;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.hyperic.hq.appdef.shared.AppdefCompatException;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityTypeID;
import org.hyperic.hq.appdef.shared.InvalidAppdefTypeException;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.bizapp.shared.uibeans.MetricDisplaySummary;
import org.hyperic.hq.bizapp.shared.uibeans.ProblemMetricSummary;
import org.hyperic.hq.bizapp.shared.uibeans.ProblemResourceSummary;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.util.ConfigPropertyException;
import org.hyperic.util.pager.PageControl;

/**
 * Lookups of metrics and resources whose values fall outside their baseline ranges. Every method
 * takes a session ID and declares SessionTimeoutException and SessionNotFoundException, except the
 * findProblemResources overload keyed by user name, which declares LoginException,
 * ApplicationException and ConfigPropertyException instead. The typed findMetrics results are maps
 * keyed by String, each holding a set of MetricDisplaySummary. The paged findMetrics and the first
 * two findProblemMetrics overloads return raw types, so their element types are not checked at
 * compile time.
 */
public interface ProblemBoss {

    /**
     * Look for metrics in an Appdef entity where the actual value is outside
     * the baseline range
     */
    public Map findMetrics(int sessionID, AppdefEntityID id, long begin,
                           long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               InvalidAppdefTypeException, PermissionException,
               AppdefEntityNotFoundException, AppdefCompatException;

    /**
     * Look for metrics in an Appdef entity where the actual value is outside
     * the baseline range
     */
    public Map<String,Set<MetricDisplaySummary>> findMetrics(int sessionID, AppdefEntityID aeid,
                                                             List<Integer> tids, long begin, long end)
        throws SessionTimeoutException, SessionNotFoundException,
               PermissionException, AppdefEntityNotFoundException,
               AppdefCompatException;

    /**
     * Look for metrics in one of more Appdef entities where the actual value
     * is outside the baseline range
     */
    public Map<String,Set<MetricDisplaySummary>> findMetrics(int sessionID,
                                                             AppdefEntityID[] aeids,
                                                             long begin, String tokens,
                                                             long end, long interval, 
                                                             boolean useTransaction)
        throws SessionTimeoutException, SessionNotFoundException,
               InvalidAppdefTypeException, PermissionException,
               AppdefEntityNotFoundException, AppdefCompatException;

    /**
     * Takes a single type ID with no entity array, tokens or interval, and a useCalc flag where
     * findAGMetricsByType has useTransaction. The result has the same shape as findMetrics.
     */
    public Map<String,Set<MetricDisplaySummary>> findAGPlatformMetricsByType(int sessionId, 
                                                                             AppdefEntityTypeID typeId,
                                                                             long begin, long end, boolean useCalc)
        throws SessionTimeoutException, SessionNotFoundException,
               InvalidAppdefTypeException, AppdefEntityNotFoundException,
               PermissionException, AppdefCompatException;

    /**
     * Parameter order follows the array-based findMetrics, with typeId inserted after the entity
     * array. tokens sits between begin and end, and interval comes after end. Because begin, end
     * and interval are all long, swapping them in a call still compiles.
     */
    public Map<String,Set<MetricDisplaySummary>> findAGMetricsByType(int sessionId, AppdefEntityID[] aeids,
                                                                     AppdefEntityTypeID typeId, long begin,
                                                                     String tokens,
                                                                     long end, long interval,
                                                                     boolean useTransaction)
        throws SessionTimeoutException, SessionNotFoundException,
               InvalidAppdefTypeException, PermissionException,
               AppdefEntityNotFoundException, AppdefCompatException;

    /**
     * Look for metrics in an Appdef entity where the actual value is outside
     * the baseline range
     */
    public List findProblemMetrics(int sessionID, AppdefEntityID id,
                                   AppdefEntityTypeID ctype, long begin, long end,
                                   boolean includeAll)
        throws SessionTimeoutException, SessionNotFoundException,
                AppdefEntityNotFoundException,
               PermissionException, AppdefCompatException,
               InvalidAppdefTypeException;

    /**
     * Look for metrics in one or more Appdef entities where the
     * actual value is outside the baseline range
     */
    public List findProblemMetrics(int sessionID, AppdefEntityID subject, AppdefEntityID[] aeids,
                                   AppdefEntityTypeID[] ctypes, long begin, long end, boolean useCalc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AppdefCompatException, InvalidAppdefTypeException;

    /**
     * Look for metrics in one or more Appdef entities where the
     * actual value is outside the baseline range
     *
     * @return List of ProblemMetricSummary
     */
     public List<ProblemMetricSummary> findProblemMetrics(int sessionID, AppdefEntityID subject,
                                                          AppdefEntityID[] aeids,
                                                          AppdefEntityTypeID[] ctypes,
                                                          AppdefEntityID[] gids, long begin,
                                                          long end, boolean useCalc)
         throws SessionTimeoutException, SessionNotFoundException,
                AppdefEntityNotFoundException, PermissionException,
                AppdefCompatException, InvalidAppdefTypeException;
    /**
     * Look for resources with the most error metrics.
     */
    public List<ProblemResourceSummary> findProblemResources(String user, long begin, long end, PageControl pc)
        throws LoginException, ApplicationException, ConfigPropertyException;

    /**
     * Look for resources with the most error metrics.
     */
    public List<ProblemResourceSummary> findProblemResources(int sessionId, long begin,
                                  long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;
}
