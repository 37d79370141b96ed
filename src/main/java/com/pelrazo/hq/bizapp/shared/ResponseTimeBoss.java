package com.pelrazo.hq.bizapp.shared;

import com.pelrazo.hq.rt.shared.PerformanceSummary;

import java.util.Map;

import org.hyperic.hq.appdef.shared.AgentNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefGroupNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefResourceTypeValue;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;

/**
 * Response-time and performance queries. getUrlsForID and both getDetailsForID overloads take no
 * session ID and declare no exceptions; all other methods take one and declare
 * SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException and
 * PermissionException. Results are raw PageList or Map types, so element types are given only in
 * the method docs and are not checked at compile time. In the six-argument
 * getAllServicePerformance, interval comes between begin and end in the signature, not after end
 * as listed in its doc.
 */
public interface ResponseTimeBoss {
    /**
     * Get the info for a given resources URL that supports response time
     * @param id A server or platform
     * @return PageList of URLWrapper
     */
    public PageList getUrlsForID(AppdefEntityID id);

    /**
     * Get the info for a given resource that supports response time
     * @param aeid A server or service
     * @return PageList of URLWrapper
     */
    public PageList getDetailsForID(AppdefEntityID aeid);

    /**
     * Get the info for a given resource that supports response time.
     * Additional info is collected using getter methods of
     * the interface
     *
     * @param aeid A server or service
     * @param url The URL whose details are collected
     * @return PageList of ResponseTimeInfo
     */
    public PageList getDetailsForID(AppdefEntityID aeid, String url);

    /**
     * Get the service performance summaries for child services
     *
     * @param sessionId user's session id
     * @param id
     * @param stype type of service to return
     * @param begin beginning timestamp
     * @param end ending timestamp
     * @param pc
     * @return PageList of ServicePerformanceSummary object
     */
    public PageList getChildPerformanceByType(int sessionId, 
                                              AppdefEntityID id, 
                                              Integer stype,
                                              long begin, long end, 
                                              PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;

    /**
     * Get the performance summaries for all services associated with
     * a server
     *
     * @param sessionId user's session id
     * @param id the id of a server
     * @param begin beginning timestamp
     * @param end ending timestamp
     * @param pc
     * @return PageList of ServicePerformanceSummary object
     */
    public PageList
        getAllServicePerformance(int sessionId, AppdefEntityID id, 
                                 long begin, long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AppdefGroupNotFoundException;

    /**
     * Get the performance summaries for all services associated with
     * a server
     *
     * @param sessionId user's session id
     * @param aeid the id of a server
     * @param begin beginning timestamp
     * @param end ending timestamp
     * @param interval measurments list over selected range
     * @param pc
     * @return PageList of ServicePerformanceSummary object
     */
    public PageList
        getAllServicePerformance(int sessionId, AppdefEntityID aeid, 
                                 long begin, long interval,
                                 long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AppdefGroupNotFoundException;

    /**
     * List all URLs for a service specified by 'id'
     * @param sessionId The user's session ID
     * @param aeid The ID of the server or service which defined the pages
     * @return a list of {@link UrlServiceWrapper} objects
     */
    public PageList getAllUrlPerformance(int sessionId, AppdefEntityID aeid)
        throws SessionTimeoutException,SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;

    /**
     * Show all URL performance for given service
     * @param sessionId the users Session
     * @param aeid AppdefEntityID of the service
     * @param begin begin timestamp
     * @param end end timestamp
     * @param pc 
     * @return PageList of UrlPerformance objects
     */
    public PageList getAllUrlPerformance(int sessionId, AppdefEntityID aeid,
                                         long begin, long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;

    /**
     * Overload with no time range and no page control.
     */
    public PageList getSegmentedApplicationPerformance(int sessionId,
                                                       AppdefEntityID aeid)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;

    /**
     * The order is begin, interval, end, with interval in the middle, matching the interval
     * overload of getAllServicePerformance. The overload below takes only begin and end. All three
     * values are long, so passing them in the wrong order still compiles.
     */
    public PageList getSegmentedApplicationPerformance(int sessionId,
                                                       AppdefEntityID aeid,
                                                       long begin, long interval, long end,
                                                       PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;
    /**
     * Get time-segmented service performance rolled up
     * for an application
     *
     * @param pc
     */
    public PageList getSegmentedApplicationPerformance(int sessionId,
                                                       AppdefEntityID aeid,
                                                       long begin, long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;

    /**
     * Get time-segmented URL performance
     *
     * @param urlId id of the URL used to access service
     * @return Map of PageLists of PerformanceSummary objects, type
     * is UrlPerformance
     */
    public Map<Integer,PageList<PerformanceSummary>>
        getSegmentedUrlPerformance(int sessionId,
                                                           AppdefEntityID aeid,
                                                           String urlId, long begin,
                                                           long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;

    /**
     * Get time-segmented URL performance
     *
     * @param urlId id of the URL used to access service
     * @return Map of Lists of MeasurementValueGetter objects
     * Outer map keyed by metric type (ie, Min Response Time),
     * List contains MeasurementValueGetter objects for
     * getTimeStamp() and getValue()
     */
    public Map
        getSegmentedUrlPerformance(int sessionId,
                                   AppdefEntityID aeid,
                                   String urlId)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException;

    /**
     * Unlike isEndUserEnabled, this does not declare AgentNotFoundException. PluginException may
     * still be thrown.
     */
    public boolean isEndUserSupported(int sessionId, AppdefEntityID id)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               PluginException;

    /**
     * Does the supplied appdef entity (or all it's deriviatives) support
     * response time.
     * @return boolean
     */
    public boolean isAnySupported(int sessionId, AppdefEntityID entId)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               PluginException;

    /**
     * Does the supplied AppdefResourceTypeValue support response time
     * @return boolean
     */
    public boolean isAnySupported(int sessionId, AppdefResourceTypeValue rtv)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               PluginException;

    /**
     * Declares AgentNotFoundException in addition to the exceptions of the isAnySupported checks.
     */
    public boolean isEndUserEnabled(int sessionId, AppdefEntityID id)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AgentNotFoundException, PluginException;

    /**
     * Declares the same exceptions as isEndUserEnabled.
     */
    public boolean isServiceEnabled(int sessionId, AppdefEntityID id)
        throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AgentNotFoundException, PluginException;
}
