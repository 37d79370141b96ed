/*
 * Keeps response-time (RT) plugin scheduling in step with resource changes by listening for
 * resource update and refresh events. After construction, subscribe registers the listener as a
 * buffered listener, and processEvents then receives the events in batches. Update events that
 * carry configs switch service-level and end-user RT on or off as the configs request. Other
 * events for services re-enable whichever RT kinds the stored Service has flagged. Enabling always
 * fetches the merged "responsetime" config through getConfig and hands it to ResponseTimeManager,
 * whose Boolean argument is FALSE for service-level RT and TRUE for end-user RT.
 */
package com.pelrazo.hq.rt.server.session;

import com.pelrazo.hq.rt.shared.ResponseTimeManager;

import jakarta.annotation.PostConstruct;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.server.session.ResourceRefreshZevent;
import org.hyperic.hq.appdef.server.session.ResourceUpdatedZevent;
import org.hyperic.hq.appdef.server.session.ResourceZevent;
import org.hyperic.hq.appdef.server.session.Service;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.ConfigFetchException;
import org.hyperic.hq.appdef.shared.ConfigManager;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.bizapp.shared.AllConfigResponses;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventEnqueuer;
import org.hyperic.hq.zevents.ZeventListener;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.EncodingException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResponseTimeRefreshZeventListener implements ZeventListener<ResourceZevent> {

    private final Log log = LogFactory.getLog(ResponseTimeRefreshZeventListener.class);

    private ServiceManager serviceManager;

    private AuthzSubjectManager authzSubjectManager;

    private ConfigManager configManager;

    private ResponseTimeManager responseTimeManager;
    
    private ZeventEnqueuer zEventManager;

    @Autowired
    public ResponseTimeRefreshZeventListener(ServiceManager serviceManager,
                                AuthzSubjectManager authzSubjectManager,
                                ConfigManager configManager,
                                ResponseTimeManager responseTimeManager,
                                ZeventEnqueuer zEventManager) {
        super();
        this.serviceManager = serviceManager;
        this.authzSubjectManager = authzSubjectManager;
        this.configManager = configManager;
        this.responseTimeManager = responseTimeManager;
        this.zEventManager = zEventManager;
    }

    @PostConstruct
    public void subscribe() {
        // Only these two types are registered. Any event that is not a ResourceUpdatedZevent is
        // handled by the second branch of processEvents.
        Set<Class<? extends Zevent>> listenEvents = new HashSet<>();
        listenEvents.add(ResourceUpdatedZevent.class);
        listenEvents.add(ResourceRefreshZevent.class);
        // With buffered delivery, events arrive as lists rather than one at a time.
        zEventManager.addBufferedListener(listenEvents, this);
    }

    public void processEvents(List<ResourceZevent> list) {
        for(ResourceZevent e : list) {
            AppdefEntityID id = e.getAppdefEntityID();
            if (e instanceof ResourceUpdatedZevent) {
                AllConfigResponses cfgs = ((ResourceUpdatedZevent) e).getAllConfigs();
                // An update without configs has nothing to apply, so the event is skipped.
                if (cfgs == null)
                    continue;
                AuthzSubject subject =
                    authzSubjectManager.findSubjectById(e.getAuthzSubjectId());
                try {
                    // Nothing changes unless shouldConfigRt is set. Example: with service RT off,
                    // end-user RT on and end-user support present, the plugin is first disabled
                    // with FALSE and then enabled with TRUE using the merged config.
                    if (cfgs.shouldConfigRt()) {
                        if (!cfgs.getEnableServiceRT()) {
                            responseTimeManager.disableRtPlugin(subject, id, Boolean.FALSE);
                        } else {
                            ConfigResponse c = getConfig(e, id);
                            responseTimeManager.enableRtPlugin(subject, id, c, Boolean.FALSE);
                        }
                        // End-user RT is changed only when the manager reports support for this
                        // resource; otherwise the getEnableEuRT setting is ignored.
                        if (responseTimeManager.isEndUserSupported(subject, id)) {
                            if (!cfgs.getEnableEuRT()) {
                                responseTimeManager.disableRtPlugin(subject, id, Boolean.TRUE);
                            } else {
                                ConfigResponse c = getConfig(e, id);
                                responseTimeManager.enableRtPlugin(subject, id, c, Boolean.TRUE);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures are logged per event so the rest of the batch still runs. A
                    // service-level change made earlier is not undone if the end-user step fails.
                    log.warn("Unable to configure RT for id=" + id, ex);
                }
            } else if (id.isService()) {
                Service s = serviceManager.getServiceById(id.getId());
                // Services with neither RT kind flagged are skipped before any config is fetched.
                if (!s.isServiceRt() && !s.isEndUserRt())
                    continue;
                if (log.isDebugEnabled()) {
                    log.debug("Scheduling RT for service id " + s.getId());
                }
                AuthzSubject subject =
                    authzSubjectManager.findSubjectById(e.getAuthzSubjectId());
                try {
                    // The config is fetched once here and reused for both enable calls, while the
                    // update branch fetches it separately for each call.
                    ConfigResponse c = getConfig(e, id);
                    if (s.isServiceRt()) {
                        responseTimeManager.enableRtPlugin(subject, id, c, Boolean.FALSE);
                    }
                    if (s.isEndUserRt()) {
                        responseTimeManager.enableRtPlugin(subject, id, c, Boolean.TRUE);
                    }
                } catch (Exception ex) {
                    log.warn("Unable to enable RT for id=" + id, ex);
                }
            }
        }
    }

    public String toString() {
        return "ResponseTimeRefreshListener";
    }

    /**
     * Looks the subject up again from the event instead of reusing the caller's, then asks
     * ConfigManager for the merged config of type "responsetime". Lookup, permission and encoding
     * failures go to the catch block around each call site.
     */
    private ConfigResponse getConfig(ResourceZevent e, AppdefEntityID id)
    throws AppdefEntityNotFoundException, PermissionException, EncodingException,
           ConfigFetchException {
        AuthzSubject subject = authzSubjectManager.findSubjectById(e.getAuthzSubjectId());
        return configManager.getMergedConfigResponse(subject, "responsetime", id, true);
    }
}
