/*
 * Answers response-time and performance queries for session-based callers. Most methods turn the
 * session id into an AuthzSubject through SessionManager, wrap the requested entity in an
 * AppdefEntityValue for that subject, and switch on its appdef type. That choice decides which
 * child servers, services or flattened service ids are gathered and handed to ResponseTimeManager
 * for aggregation. In the aggregation methods, entity types a switch does not handle fall through
 * to an empty PageList or HashMap rather than an exception. Overloads without a time range
 * delegate to ranged versions with begin 0, the current clock time as end and the shared page-all
 * PageControl.
 */
package com.pelrazo.hq.bizapp.server.session;

import com.pelrazo.hq.bizapp.shared.ResponseTimeBoss;
import com.pelrazo.hq.rt.shared.PerformanceSummary;
import com.pelrazo.hq.rt.shared.ResponseTimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.shared.AgentNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityValue;
import org.hyperic.hq.appdef.shared.AppdefGroupNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefGroupValue;
import org.hyperic.hq.appdef.shared.AppdefResourceTypeValue;
import org.hyperic.hq.appdef.shared.AppdefResourceValue;
import org.hyperic.hq.appdef.shared.ServerManager;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.appdef.shared.ServiceNotFoundException;
import org.hyperic.hq.appdef.shared.ServiceValue;
import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ResponseTimeBossImpl implements ResponseTimeBoss {
    /**
     * PAGE_ALL is used for the internal lookups of child servers and services, so the whole child
     * set is loaded; the caller's PageControl is passed on only to ResponseTimeManager.
     */
    private final PageControl    defaultPC = PageControl.PAGE_ALL;
    private SessionManager       sessionManager;
    private ResponseTimeManager  rtManager;
    private ServiceManager       serviceManager;
    private ServerManager        serverManager;

    /**
     * Spring supplies all four collaborators through this constructor, and no method reassigns
     * them afterwards.
     */
    @Autowired
    public ResponseTimeBossImpl(SessionManager sessionManager, ResponseTimeManager rtManager,
                                ServiceManager serviceManager, ServerManager serverManager) {
        this.rtManager = rtManager;
        this.serverManager = serverManager;
        this.serviceManager = serviceManager;
        this.sessionManager = sessionManager;
    }

    /**
     * These three lookups take no session id, so no subject is resolved in this class; the entity
     * id goes straight to ResponseTimeManager.
     */
    @Override
    @Transactional(readOnly = true)
    public PageList getUrlsForID(AppdefEntityID id) {
        return rtManager.getUrlsForID(id);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getDetailsForID(AppdefEntityID id) {
        return rtManager.getDetailsForID(id);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getDetailsForID(AppdefEntityID id, String url) {
        return rtManager.getDetailsForID(id, url);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getChildPerformanceByType(int sessionId, AppdefEntityID entityId, 
                           Integer childTypeId, 
                           long begin, long end,
                           PageControl pc) 
    	throws SessionTimeoutException,
               SessionNotFoundException, AppdefEntityNotFoundException,
               PermissionException {

        // The subject resolved here is passed to every later lookup and to ResponseTimeManager, so
        // resources are loaded and summarised as this user.
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);

        switch (resource.getID().getType()) {
        case AppdefEntityConstants.APPDEF_TYPE_PLATFORM:
            List<Server> servers;
            // childTypeId narrows the platform's associated servers, and defaultPC makes sure all
            // matching servers are loaded before paging is applied to the aggregated result.
            servers = resource.getAssociatedServers(childTypeId,defaultPC);
            return rtManager.getAggPerformanceByServer(subject, resource,
                                                       servers, begin, end, pc);
        case AppdefEntityConstants.APPDEF_TYPE_SERVER: 
            List<ServiceValue> services;
            services = resource.getAssociatedServices(childTypeId,defaultPC);
            return rtManager.getAggPerformanceByService(subject,
                                                        services, begin, end, pc);
        // For a service, childTypeId is not consulted at all; the service's own performance is
        // returned.
        case AppdefEntityConstants.APPDEF_TYPE_SERVICE: //return self
            return rtManager.getServicesPerformance(subject, resource,
                                                    begin, end, pc);
        case AppdefEntityConstants.APPDEF_TYPE_APPLICATION:
            //flatten app, then pick the services of the requested type
            AppdefEntityID[] serviceIds =
                resource.getFlattenedServiceIds();
            // Each flattened id is loaded as its own AppdefEntityValue, one lookup per service,
            // and kept only when its resource type id matches; for example, services with type ids
            // 5, 7 and 5 and childTypeId 5 keep the first and third.
            List<AppdefResourceValue> serviceValues =
                new ArrayList<AppdefResourceValue>();
            
            for (int i = 0; i < serviceIds.length; i++){
                AppdefResourceValue aval =
                    new AppdefEntityValue(serviceIds[i],subject)
                    .getResourceValue();
                // Integer.equals is used, so matching compares values rather than references; a
                // null childTypeId matches nothing and yields an empty list for aggregation.
                if (aval.getAppdefResourceTypeValue().getId().equals(childTypeId)){
                    serviceValues.add(aval);
                }
            } 
            return rtManager.getAggPerformanceByService(subject,
                                                        serviceValues, begin, end,
                                                        pc);
        }
        // Groups and any type not listed above end here with an empty PageList.
        return new PageList(); //default 
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getAllServicePerformance(int sessionId, AppdefEntityID entityId,
                              long begin, long end,
                              PageControl pc)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AppdefGroupNotFoundException {

        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);
        List<Server> servers;
        switch (resource.getID().getType()) {
        // Platforms and applications share this path: both are aggregated by their associated
        // servers, an application over its own services only.
        case AppdefEntityConstants.APPDEF_TYPE_PLATFORM:
        // Both types pass the resource itself to getAggPerformanceByServer together with its
        // servers.
        case AppdefEntityConstants.APPDEF_TYPE_APPLICATION:
            servers = resource.getAssociatedServers(defaultPC);
            return rtManager.getAggPerformanceByServer(subject, resource,
                                                       servers, begin, end, pc);
        // A server is aggregated by its services.
        case AppdefEntityConstants.APPDEF_TYPE_SERVER:
        case AppdefEntityConstants.APPDEF_TYPE_SERVICE:
            return rtManager.getAggPerformanceByService(subject,
                                                        resource.getAssociatedServices(defaultPC),
                                                        begin, end, pc);
        // The group is loaded a second time as groupVal; the appdef type of its resource type
        // tells whether its members are services or servers.
        case AppdefEntityConstants.APPDEF_TYPE_GROUP:
            AppdefEntityValue groupVal =
                new AppdefEntityValue(entityId,subject);
            int groupType = groupVal.getAppdefResourceType().getAppdefType();
            AppdefGroupValue agv = (AppdefGroupValue)groupVal.getResourceValue();
            List<AppdefEntityID> ids = agv.getAppdefGroupEntries();
            // For service groups, member ids are copied into an Integer array and loaded in a
            // single findServicesById call; for example, members with ids 10 and 12 give the array
            // {10, 12}.
            if (groupType == AppdefEntityConstants.APPDEF_TYPE_SERVICE){
                PageList<Integer> services = new PageList<Integer>();
                for (Iterator<AppdefEntityID> i = ids.iterator(); i.hasNext();){
                    AppdefEntityID elem = i.next();
                    services.add(elem.getId());
                }
                // Passing a zero-length array lets toArray allocate an Integer array sized to the
                // collected ids.
                Integer[] temp = services.toArray(new Integer[] {});
                List<ServiceValue> serviceList =
                    serviceManager.findServicesById(subject,temp);
                return rtManager.getAggPerformanceByService(subject,
                                                            serviceList,
                                                            begin, end, pc);
            } else if (groupType == AppdefEntityConstants.APPDEF_TYPE_SERVER){
                // For server groups, each member is looked up one at a time through ServerManager
                // by id alone, and groupVal is passed as the owning resource.
                servers = new PageList<Server>();
                for (Iterator<AppdefEntityID> i = ids.iterator(); i.hasNext();){
                    AppdefEntityID elem = i.next();
                    servers.add(serverManager.findServerById(elem.getId()));
                }
                return rtManager.getAggPerformanceByServer(subject, groupVal,
                                                           servers, begin, end, pc);
            }
        }
        // Groups whose members are neither services nor servers, and any type not listed, end here
        // with an empty PageList.
        return new PageList(); //default return empty
    }
    
    @Override
    @Transactional(readOnly = true)
    public PageList getAllServicePerformance(int sessionId, AppdefEntityID entityId,
                              long begin, long interval,
                              long end,
                              PageControl pc)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException, 
               AppdefGroupNotFoundException {

        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);

        switch (resource.getID().getType()) {
            case AppdefEntityConstants.APPDEF_TYPE_SERVER:
            case AppdefEntityConstants.APPDEF_TYPE_SERVICE:
            case AppdefEntityConstants.APPDEF_TYPE_GROUP:
        		// Server, service and group entities all take this single path, each aggregated
        		// over whatever getAssociatedServices returns for it.
        		return rtManager.getAggPerformanceByService(subject,
                                                                resource.getAssociatedServices(defaultPC),
                                                                begin, end, interval, pc);
        }
        return new PageList();
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getAllUrlPerformance(int sessionId, AppdefEntityID entityId)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException {

        // A begin of 0 is the epoch start, so the query covers the whole history up to the moment
        // of the call, with every page returned.
        return getAllUrlPerformance(sessionId, entityId,
                                    0, System.currentTimeMillis(), defaultPC);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getAllUrlPerformance(int sessionId, AppdefEntityID entityId,
                          long begin, long end,
                          PageControl pc)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException {

        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);

        // Only a service yields URL performance; every other type returns an empty PageList.
        switch (resource.getID().getType()) {
        case AppdefEntityConstants.APPDEF_TYPE_SERVICE:
            return rtManager.getServicesPerformance(subject, resource,
                                                    begin, end, pc);
        }
        return new PageList();
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getSegmentedApplicationPerformance(int sessionId,
                                      AppdefEntityID entityId)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException {
        
        // With five arguments this resolves to the begin/end/PageControl overload, not the
        // interval variant, so only applications produce data here.
        return getSegmentedApplicationPerformance(sessionId, entityId,
                                                  0, System.currentTimeMillis(),
                                                  defaultPC);
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getSegmentedApplicationPerformance(int sessionId,
                                      AppdefEntityID entityId,
                                      long begin, long interval,
                                      long end,
                                      PageControl pc)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException {
        
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);

        // A server is reduced to the entity ids of all its associated services.
        switch (resource.getID().getType()) {
            case AppdefEntityConstants.APPDEF_TYPE_SERVER:
                List<AppdefResourceValue> services =
                    resource.getAssociatedServices(defaultPC);
                // The ids array keeps the same size and order as the services list; for example,
                // two associated services fill ids[0] and ids[1].
                AppdefEntityID[] ids =
                	new AppdefEntityID[services.size()];
                for (int i=0; i<services.size(); i++){
                    AppdefResourceValue arv = services.get(i);
                    ids[i] = arv.getEntityId();
                }
                // As in the interval overload of getAllServicePerformance, interval is forwarded
                // after end.
                return rtManager.getSegmentedUrlData(ids, begin, end,
                                                     interval, pc);
            case AppdefEntityConstants.APPDEF_TYPE_APPLICATION:                
                //flatten app into its services
                AppdefEntityID[] serviceIds =
                    resource.getFlattenedServiceIds();
                // The flattened ids are passed directly, with no per-service load, unlike the
                // five-argument overload.
                return rtManager.getSegmentedUrlData(serviceIds, begin, end,
                                                     interval, pc);
        }
        return new PageList();
    }

    @Override
    @Transactional(readOnly = true)
    public PageList getSegmentedApplicationPerformance(int sessionId, AppdefEntityID entityId,
                                      long begin, long end, PageControl pc)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException {
        
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);

        switch (resource.getID().getType()) {
            case AppdefEntityConstants.APPDEF_TYPE_APPLICATION:
                //flatten app into its services
                AppdefEntityID[] serviceIds =
                    resource.getFlattenedServiceIds();
                List<AppdefResourceValue> services = new ArrayList<AppdefResourceValue>();
                // Each iteration builds a new AppdefEntityValue under the subject, so the number
                // of lookups grows with the number of services in the application.
                for (int i=0; i<serviceIds.length; i++) {
                    services.add(
                        new AppdefEntityValue(serviceIds[i],subject)
                        .getResourceValue()
                    );
                }
                return rtManager.getSegmentedUrlData(resource, services,
                                                     begin, end, pc);
        }
        return new PageList();
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Integer,PageList<PerformanceSummary>> getSegmentedUrlPerformance(int sessionId,
                                           AppdefEntityID entityId,
                                           String url,
                                           long begin, long end,
                                           PageControl pc)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException {

        AuthzSubject subject = sessionManager.getSubject(sessionId);

        // The check uses the id alone, so for a non-application entity no resource is loaded; the
        // session is still resolved first.
        if (entityId.isApplication()) {
            AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);
            return rtManager.getSegmentedUrlPerformance(subject, resource, url,
                                                        begin, end, pc);
        }

        return new HashMap<Integer,PageList<PerformanceSummary>>();
    }

    @Override
    @Transactional(readOnly = true)
    public Map getSegmentedUrlPerformance(int sessionId,
                                           AppdefEntityID entityId,
                                           String url)
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException {
        
        // Delegates over the whole history up to now, with every page returned.
        return getSegmentedUrlPerformance(sessionId, entityId, url,
                                          0, System.currentTimeMillis(),
                                          defaultPC);
    }

    /**
     * Checks whether end-user monitoring is supported for the entityId
     * entity.
     *
     * @param sessionId the guy's session.
     * @param entityId the id of the entity whos tracking should
     * be checked.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isEndUserSupported(int sessionId,
                                           AppdefEntityID entityId) 
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               PluginException {
        // Only the session lookup happens here; the answer comes entirely from
        // ResponseTimeManager.
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        return rtManager.isEndUserSupported(subject, entityId);
    }

    /**
     * Checks whether performance monitoring is supported for the entityId
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isAnySupported(int sessionId,
                                      AppdefEntityID entityId) 
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               PluginException {
        // This overload checks a single entity; the one below asks the same question for a
        // resource type.
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        return rtManager.isAnySupported(subject, entityId);
    }

    /**
     * Checks whether performance monitoring is supported for the type
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isAnySupported(int sessionId,
                                      AppdefResourceTypeValue type) 
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               PluginException {
        // Same delegation as the entity overload, but keyed by an AppdefResourceTypeValue.
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        return rtManager.isAnySupported(subject, type);
    }

    /**
     * Checks whether monitoring is on for the entityId entity.
     *
     * @param sessionId the guy's session.
     * @param entityId the id of the entity whos tracking should
     * be checked.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isEndUserEnabled(int sessionId,
                                    AppdefEntityID entityId) 
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AgentNotFoundException, PluginException {
        // The resource is built before the service check, so the lookup under this subject runs
        // even for ids that are then rejected.
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);

        // Only services are accepted; any other entity id is rejected with
        // ServiceNotFoundException, with its text built from the id.
        if (!entityId.isService()) {
            throw new ServiceNotFoundException("Not a service: " + entityId);
        }
        // The appdef Service class is written out in full because the imported Spring @Service
        // annotation already occupies the simple name Service in this file.
        org.hyperic.hq.appdef.server.session.Service service =
            (org.hyperic.hq.appdef.server.session.Service)resource.getResourcePOJO();
        // Passing true asks about end-user monitoring; isServiceEnabled is identical apart from
        // passing false.
        return rtManager.isRtEnabled(subject, service, true);
    }

    /**
     * Checks whether monitoring is on for the entityId entity.
     *
     * @param sessionId the guy's session.
     * @param entityId the id of the entity whos tracking should
     * be checked.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isServiceEnabled(int sessionId,
                                    AppdefEntityID entityId) 
    	throws SessionTimeoutException, SessionNotFoundException,
               AppdefEntityNotFoundException, PermissionException,
               AgentNotFoundException, PluginException {
        AuthzSubject subject = sessionManager.getSubject(sessionId);
        AppdefEntityValue resource = new AppdefEntityValue(entityId,subject);

        if (!entityId.isService()) {
            throw new ServiceNotFoundException("Not a service: " + entityId);
        }
        org.hyperic.hq.appdef.server.session.Service service =
            (org.hyperic.hq.appdef.server.session.Service)resource.getResourcePOJO();
        // Passing false selects the non-end-user form of the same ResponseTimeManager check.
        return rtManager.isRtEnabled(subject, service, false);
    }
}
