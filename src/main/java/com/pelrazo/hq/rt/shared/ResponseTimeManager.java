/*
 * Declares the server's response-time operations: storing collected RtStat rows, deleting request
 * data over a range, switching collection on the agents on, off or to new settings, and reading
 * URL, detail and summary data back as page lists. The summary queries return PerformanceSummary
 * rows built from low, average and peak SegmentInfo values. The support checks answer whether a
 * resource or resource type can collect at all.
 */
package com.pelrazo.hq.rt.shared;

import java.util.List;
import java.util.Map;

import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.server.session.Service;
import org.hyperic.hq.appdef.shared.AgentNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityValue;
import org.hyperic.hq.appdef.shared.AppdefResourceTypeValue;
import org.hyperic.hq.appdef.shared.AppdefResourceValue;
import org.hyperic.hq.appdef.shared.ConfigFetchException;
import org.hyperic.hq.appdef.shared.ServiceValue;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.RtStat;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;

/** Stores and reads response-time data and turns its collection on the agents on and off. */
public interface ResponseTimeManager {

    void addData(List<RtStat> lst);

    int deleteRequestInfo(long from, long to);

    void enableRtPlugin(AuthzSubject subject, AppdefEntityID id, ConfigResponse response, Boolean enduser)
        throws PluginException, PermissionException, AgentNotFoundException, AppdefEntityNotFoundException;

    /**
     * There are two ways to switch collection off: this one from a ServiceValue, and the next from
     * an entity id with an explicit end-user flag.
     */
    void disableRtPlugin(AuthzSubject subject, ServiceValue svc)
        throws PluginException, AgentNotFoundException, AppdefEntityNotFoundException, PermissionException;

    void disableRtPlugin(AuthzSubject subject, AppdefEntityID id, Boolean enduser)
        throws PluginException, PermissionException, AppdefEntityNotFoundException, AgentNotFoundException;

    /**
     * URL rows come back as RtSvcReqValue, each pairing a service id with one URL.
     */
    PageList<RtSvcReqValue> getUrlsForID(AppdefEntityID id);

    PageList<RtStat> getUrlDataForID(AppdefEntityID id, long begin, long end, int svcType);

    PageList<RtStat> getDetailsForID(AppdefEntityID id);

    /**
     * This overload narrows the details to one URL; the one above takes only the entity.
     */
    PageList<RtStat> getDetailsForID(AppdefEntityID id, String url);

    /**
     * Unlike enableRtPlugin, this takes a primitive eu flag and can also throw
     * ConfigFetchException.
     */
    void updateCollection(AuthzSubject subject, AppdefEntityID id, ConfigResponse response, boolean eu)
        throws PermissionException, PluginException, AppdefEntityNotFoundException, AgentNotFoundException,
        ConfigFetchException;

    PageList<RtStat> getDetailsByTime(AppdefEntityID id, long begin, long end);

    /**
     * There are two segmented forms: one over an array of entity ids with a long interval, the
     * other over a parent and its service values with no interval.
     */
    PageList<PerformanceSummary> getSegmentedUrlData(AppdefEntityID[] services, long begin, long end,
                                                     long interval, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException;

    PageList<PerformanceSummary> getSegmentedUrlData(AppdefEntityValue parent, List<AppdefResourceValue> services,
                                                     long begin, long end, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException;

    PageList<PerformanceSummary> getAggPerformanceByServer(AuthzSubject subject, AppdefEntityValue parent,
                                                           List<Server> servers, long begin, long end,
                                                           PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException;

    /**
     * children is a raw List. The two overloads differ only in the interval argument.
     */
    @SuppressWarnings("rawtypes")
    PageList<PerformanceSummary> getAggPerformanceByService(AuthzSubject subject, List children, long begin,
                                                            long end, long interval, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException;

    @SuppressWarnings("rawtypes")
    PageList<PerformanceSummary> getAggPerformanceByService(AuthzSubject subject, List children, long begin,
                                                            long end, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException;

    PageList<PerformanceSummary> getServicesPerformance(AuthzSubject subject, AppdefEntityValue service,
                                                        long begin, long end, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException;

    /**
     * Gives a map from Integer keys to page lists of summaries for one entity and URL between
     * begin and end.
     */
    Map<Integer, PageList<PerformanceSummary>> getSegmentedUrlPerformance(AuthzSubject subject,
                                                                           AppdefEntityValue entity, String url,
                                                                           long begin, long end, PageControl pc)
        throws PermissionException, AppdefEntityNotFoundException;

    /**
     * Takes a current time and a cycle count and returns the matching ids as an Integer array.
     */
    Integer[] getIdsWithoutData(long current, int cycles);

    boolean isRtEnabled(AuthzSubject subject, Service svc, boolean eu)
        throws AppdefEntityNotFoundException, PermissionException, AgentNotFoundException, PluginException;

    boolean isEndUserSupported(AuthzSubject subject, AppdefEntityID id)
        throws PermissionException, PluginException, AppdefEntityNotFoundException;

    boolean isAnySupported(AuthzSubject subject, AppdefEntityID id)
        throws AppdefEntityNotFoundException, PermissionException;

    /**
     * The type-based check declares no checked exceptions. The entity-id form above can throw for
     * a missing entity or a denied permission.
     */
    boolean isAnySupported(AuthzSubject subject, AppdefResourceTypeValue type);
}
