/*
 * Manages management policies and applies them to resources. createPolicy, updatePolicy and
 * deletePolicy keep each policy together with its prefixed key/value config (a Crispo), its
 * measurement instructions, a backing Resource whose instance id is the policy id, and a
 * ResourceGroup that carries its roles. Policies reach resources through PolicyMember links to
 * groups. Zevents arrive in processEvents, which dispatches them to handlers that either mark
 * resources as manually configured or call syncPolicyResources. That method splits resource ids
 * into batches of 50 and hands each batch to syncResources, which writes config and metrics
 * through setConfig and setMetricInstructions. PolicyStatus rows record each policy/resource
 * pair's state and link these paths together.
 */
package com.pelrazo.hq.management.server.session;

import com.pelrazo.hq.authz.server.session.events.group.DynamicGroupUpdateZevent;
import com.pelrazo.hq.management.shared.PolicyConfigException;
import com.pelrazo.hq.management.shared.PolicyManager;
import com.pelrazo.hq.management.shared.RolesHelper;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hyperic.hq.appdef.server.session.ResourceContentChangedZevent;
import org.hyperic.hq.appdef.server.session.ResourceUpdatedZevent;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefUtil;
import org.hyperic.hq.appdef.shared.ConfigFetchException;
import org.hyperic.hq.appdef.shared.ConfigManager;
import org.hyperic.hq.appdef.shared.InvalidConfigException;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceDeleteRequestedEvent;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.events.group.GroupMembersAddedZevent;
import org.hyperic.hq.authz.server.shared.ResourceDeletedException;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.GroupCreationException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.bizapp.shared.AllConfigResponses;
import org.hyperic.hq.bizapp.shared.MeasurementBoss;
import org.hyperic.hq.bizapp.shared.ProductBoss;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.DuplicateObjectException;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.common.VetoException;
import org.hyperic.hq.common.server.session.Crispo;
import org.hyperic.hq.common.shared.CrispoManager;
import org.hyperic.hq.common.utils.PersistedObjectHelper;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.events.AlertDefinitionCreateException;
import org.hyperic.hq.events.shared.AlertDefinitionManager;
import org.hyperic.hq.events.shared.AlertDefinitionValue;
import org.hyperic.hq.events.shared.EventLogManager;
import org.hyperic.hq.management.shared.ManagementPolicy;
import org.hyperic.hq.management.shared.MeasurementInstruction;
import org.hyperic.hq.management.shared.PolicyConfigFailedEvent;
import org.hyperic.hq.management.shared.PolicyMember;
import org.hyperic.hq.management.shared.PolicyStatus;
import org.hyperic.hq.measurement.MeasurementCreateException;
import org.hyperic.hq.measurement.TemplateNotFoundException;
import org.hyperic.hq.measurement.server.session.ManualMeasurementScheduleZevent;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.PluginNotFoundException;
import org.hyperic.hq.stats.ConcurrentStatsCollector;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventListener;
import org.hyperic.hq.zevents.ZeventManager;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;
import org.hyperic.util.Classifier;
import org.hyperic.util.IntegerTransformer;
import org.hyperic.util.Transformer;
import org.hyperic.util.config.ConfigOption;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.EncodingException;
import org.hyperic.util.timer.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose public methods run in read-only transactions unless they declare
 * readOnly=false. It also listens for resource-delete application events and for the zevents named
 * in subscribe.
 */
@Service
@Transactional(readOnly = true)
public class PolicyManagerImpl implements PolicyManager, ApplicationListener<ResourceDeleteRequestedEvent>,
								ZeventListener<Zevent>{

    /**
     * Runs once after injection. It subscribes five zevent types as a buffered listener, so
     * processEvents receives them in lists rather than one by one. One of them,
     * PolicyUpdatedZevent, is this class's own private event, which updatePolicy enqueues.
     */
    @PostConstruct
    public void subscribe() { 
        // The stat name must be registered before processEvents records timings under it.
        this.concurrentStatsCollector.register(POLICY_MANAGER_PROCESS_EVENTS_TIME);
        Set<Class<? extends Zevent>> listenEvents = new HashSet<Class<? extends Zevent>>(); 
        // listen to dynamic group changes
        listenEvents.add(GroupMembersAddedZevent.class);
        listenEvents.add(ResourceContentChangedZevent.class);
        listenEvents.add(ManualMeasurementScheduleZevent.class);
        listenEvents.add(PolicyUpdatedZevent.class);
        listenEvents.add(DynamicGroupUpdateZevent.class);
        // The listener is the PolicyManager bean looked up from Bootstrap rather than this, so
        // event delivery goes through the container-managed bean. That is where the
        // @Transactional(readOnly=false) on processEvents applies.
        final PolicyManager policyManager = Bootstrap.getBean(PolicyManager.class);
        this.zeventManager.addBufferedListener(listenEvents, policyManager);
    }

    @Autowired
    private MeasurementManager measurementManager;
    @Autowired
    private ResourceManager resourceManager;
    @Autowired
    private ResourceGroupManager resourceGroupManager;
    @Autowired
    private CrispoManager crispoManager;
    @Autowired
    private AlertDefinitionManager alertDefinitionManager;
    @Autowired
    private PolicyStatusDAO policyStatusDAO;
    @Autowired
    private PolicyDAO policyDAO;
    @Autowired
    private MeasurementInstructionDAO measurementInstructionDAO;
    @Autowired
    private ConfigManager configManager;
    @Autowired
    private ZeventManager zeventManager;
    @Autowired
    private AuthzSubjectManager authzSubjectManager;

    private final Log log = LogFactory.getLog(PolicyManagerImpl.class);
    @Autowired
    private ProductBoss productBoss;
    @Autowired
    private MeasurementBoss measurementBoss; 
    @Autowired
    private RolesHelper rolesHelper;

    @Autowired
    private EventLogManager eventLogManager;
    
    @Autowired
    private ConcurrentStatsCollector concurrentStatsCollector;
    
    /**
     * Taken from the factory rather than injected. It is used for every permission check and
     * viewable-resource query in this class.
     */
    private final PermissionManager permissionManager = PermissionManagerFactory.getInstance(); 

    /**
     * Passed as the sort order to findViewableResources and as the sort field of the group create
     * info, so results are not ordered by these calls.
     */
    private static final int SORT_UNSORTED = 0;
    /**
     * Group type given to the ResourceGroup that createPolicy creates for each policy.
     */
    private static final int APPDEF_TYPE_GROUP_POLICY = 17;

    public PolicyManagerImpl(){    	
    }
    
    /**
     * The three config kinds share one flat Crispo map, and these prefixes keep their keys apart.
     * getConfigKeyvals adds them and getAllConfigResponsesObj strips them. For example,
     * measurement key "interval" is stored as "measurementConfig-interval", while product key
     * "interval" becomes "productConfig-interval".
     */
    public static final String MEASUREMENT_CONFIG_PREFIX = "measurementConfig-";
    public static final String PRODUCT_CONFIG_PREFIX = "productConfig-";
    public static final String CONTROL_CONFIG_PREFIX = "controlConfig-";
    
    /**
     * Status codes stored on PolicyStatus. 0 is given when a status row is first created, 1 after
     * a successful apply, 2 when an apply throws, 3 when another policy also holds a status on the
     * resource, and 4 after manual reconfiguration. Only code 1 lets syncResources skip a resource
     * on group events.
     */
    private static final int POLICY_CREATED = 0;
    private static final int CONFIG_SUCCESSFULLY_SET = 1;
    private static final int CONFIG_FAILED = 2;
    private static final int CONFIG_CONFLICT = 3;
    private static final int CONFIG_MANUAL = 4;

    /**
     * Texts stored with the codes in configStatusBuf; failures store the exception message
     * instead.
     */
    private final static String NO_ACTIONS = "no actions";
    private final static String CONFIG_SET = "Config up to date";
    private final static String RESOURCE_CONFIG_CONFLICT = "Resource conflict, the same resource in is multiple groups with the same policy";
    private final static String RESOURCE_CONFIG_MANUAL = "Resource was configured manually";
    /**
     * Returned by getEffectivePolicy when no status on the resource has code
     * CONFIG_SUCCESSFULLY_SET.
     */
    private final static String EFFECTIVE_POLICY_NONE = "None";  
    private static final String POLICY_MANAGER_PROCESS_EVENTS_TIME = "POLICY_MANAGER_PROCESS_EVENTS_TIME"; 

    /**
     * When true, processEvents drops each batch it receives without handling any event in it.
     */
    private AtomicBoolean doNotProcessEvents = new AtomicBoolean(false); 
    
    /**
     * The resource ids come from the event, built in enqueuePolicyUpdatedZevent from the policy's
     * status rows. Passing false makes syncResources reapply even to resources already at
     * CONFIG_SUCCESSFULLY_SET, because the policy content itself changed.
     */
    private void handlePolicyUpdatedZevent(PolicyUpdatedZevent zevent) {
        final List<Integer> resourceIds = zevent.getResourceIds();
        final Integer policyId = zevent.getPolicyId();
        // The policy is reloaded by id when the event is processed, so the handler works with the
        // committed version, not the object that updatePolicy held.
        final ManagementPolicy policy = getPolicyById(policyId);
        syncPolicyResources(Collections.singletonList(policy), resourceIds, false);
    }

    /**
     * For every policy linked to the group, only the current group members of that policy's
     * prototype are synced. Passing true skips resources already successfully configured by the
     * policy.
     */
    private void handleDynamicGroupUpdateZevent(DynamicGroupUpdateZevent zevent) {
        final Integer groupId = zevent.getGroupId();
        final Collection<ManagementPolicy> policies = getPoliciesByGroupId(groupId);
        if (policies != null && !policies.isEmpty()) {
            final ResourceGroup dynamicGroup = this.resourceGroupManager.getGroupById(groupId);
            final Map<Integer, List<Integer>> membersByType = this.resourceGroupManager.getMembersByType(dynamicGroup);
            for (final ManagementPolicy policy : policies) {
                // getMembersByType is keyed by prototype id. If the group has no members of the
                // policy's prototype this yields null, which syncPolicyResources treats as zero
                // resources.
                final List<Integer> resourceIds = membersByType.get(policy.getResource().getPrototype().getId());
                syncPolicyResources(Collections.singletonList(policy), resourceIds, true);
            }
        }
    }

    /**
     * Applies every policy linked to the group, but only to the newly added resource ids, skipping
     * those the policy already set successfully.
     */
    private void handleGroupMembersAddedZevent(GroupMembersAddedZevent zevent) {
        final List<Integer> resourceIds = zevent.getAddedResourceIds();
        final Collection<ManagementPolicy> policies = getPoliciesByGroupId(zevent.getGroupId());
        if (policies != null && !policies.isEmpty()) {
            syncPolicyResources(policies, resourceIds, true);
        }
    }

    /**
     * Each batch is a subList view over the caller's list. For example, 120 ids give the batches
     * [0,50), [50,100) and [100,120). The catch is outside the loop, so an
     * UncategorizedSQLException in the second batch also skips the third; other exceptions
     * propagate to the caller.
     */
    private void syncPolicyResources(Collection<ManagementPolicy> policies, List<Integer> resourceIds, boolean policyNotUpdated) {
        try {
            final int batchSize = 50;
            // A null id list counts as empty, so the loop never runs.
            final int size = (null == resourceIds) ? 0 : resourceIds.size();
            for (int i = 0; i < size; i += batchSize) {
                // Math.min keeps the last batch inside the list when the size is not a multiple of
                // 50.
                final int max = Math.min(size, i+batchSize);
                final List<Integer> batch = resourceIds.subList(i, max);
                syncResources(policies, batch, policyNotUpdated);
            }
        } catch (UncategorizedSQLException ex) {
            // swallowed, only logged at debug level
            log.debug("UncategorizedSQLException caught.", ex);
        }        
    }
    
    /**
     * Only events that carry configs count as a manual change. When they do, every PolicyStatus on
     * the resource, for any policy, is set to CONFIG_MANUAL.
     */
    private void handleResourceContentChangedZevent(ResourceContentChangedZevent zevent) {
    	if(zevent.getAllConfigs() == null){
    		return;
    	}
        // disconnect policy from this resource
        final Integer resourceId = zevent.getResourceID();
        // The resource is looked up here only for its name in the debug message; the status update
        // uses the id alone.
        final Resource resource = this.resourceManager.getResourceById(resourceId);
        if(log.isDebugEnabled()){
            log.debug("Handling resource manually configured zevent. resource: "+resource.getName());
        }
        setManualConfigOnResource(resourceId);
    }

    /**
     * Each listed resource gets all its policy statuses set to CONFIG_MANUAL, in the order the
     * event lists them. A null list is logged as a warning and ignored.
     */
    private void handleManualMeasurementScheduleZevent(ManualMeasurementScheduleZevent zevent) {
        // disconnect policy from this resource when schedule changes
        final List<Integer> resourceIds = zevent.getResourceIds();
        if (resourceIds == null) {
            log.warn("Received ManualMeasurementScheduleZevent event with no resource ids");
            return;
        }
        for (final Integer resourceId : resourceIds) {
            final Resource resource = this.resourceManager.getResourceById(resourceId);
            if (log.isDebugEnabled()) {
                log.debug("Handling resource measurement schedule manually configured zevent. resource: " + resource.getName());
            }
            setManualConfigOnResource(resourceId);
        }
    }

    /**
     * Private event that carries a policy id and the resource ids to resync.
     * enqueuePolicyUpdatedZevent queues it after commit, and handlePolicyUpdatedZevent consumes
     * it.
     */
    private class PolicyUpdatedZevent extends Zevent{
        private final List<Integer> resourceIds;
        private final Integer policyId;
        private PolicyUpdatedZevent(Integer policyId, List<Integer> resourceIdsToUpdate) {
            // The source id and payload are empty anonymous instances, because the data travels in
            // this class's own fields.
            super(new ZeventSourceId(){}, new ZeventPayload(){});
            this.resourceIds = resourceIdsToUpdate;
            this.policyId = policyId;
        }
        private List<Integer> getResourceIds() {
            return this.resourceIds;
        }
        private Integer getPolicyId() {
            return this.policyId;
        }
    }    
    
    /**
     * For each policy, createPolicyStatusAndUpdateConflicts first yields a status per eligible
     * resource and marks other policies' statuses as conflicts. Each eligible resource then gets
     * the reloaded policy's config and metric instructions, and its status is updated. A
     * PolicyConfigException records the failure and moves on to the next resource. A
     * RuntimeException records it and ends the whole call.
     */
    private void syncResources(Collection<ManagementPolicy> policies, List<Integer> resourceIds, boolean policyNotUpdated) {
        // All config and measurement writes in this sync are made as the overlord subject, not as
        // any user.
        final AuthzSubject overlord = this.authzSubjectManager.getOverlordPojo();
        final boolean debug = this.log.isDebugEnabled();
        // With a null policy collection or null id list, nothing is applied and only a debug line
        // is logged.
        if (null != policies && null != resourceIds) {
            for (final ManagementPolicy policy : policies) {
                final Map<Integer, PolicyStatus> map = createPolicyStatusAndUpdateConflicts(policy.getId(), resourceIds);
                for (final Integer resourceId : resourceIds) {
                    final Resource resource = this.resourceManager.getResourceById(resourceId);
                    // The map was built with this same filter, so a resource skipped here has no
                    // entry in it.
                    if (!resourceShouldBeEffectedByPolicy(resource, policy)) {
                        continue;
                    }
                    final PolicyStatus policyStatus = map.get(resourceId);
                    // Group-membership events pass true, so a resource this policy already set
                    // successfully is left alone. Any other code, including CONFIG_MANUAL or
                    // CONFIG_CONFLICT, leads to a reapply.
                    if (policyNotUpdated && policyStatus.getConfigStatus() == CONFIG_SUCCESSFULLY_SET) {
                        // already configured by this policy
                        continue;
                    }
                    try {
                        // set the current version of the policy in case it was modified
                        final ManagementPolicy managementPolicy = getPolicyById(policy.getId());
                        // Config is written before metrics. If setConfig throws, this resource's
                        // measurement instructions are not applied and its status records the
                        // failure.
                        setConfig(overlord, managementPolicy, resource);
                        setMetricInstructions(overlord, managementPolicy, resource);
                        if (debug) this.log.debug("Successfully applied policy " + policy.getName() +
                                " to resource " + resourceId);
                        updatePolicyStatus(policyStatus, CONFIG_SUCCESSFULLY_SET, CONFIG_SET);
                    } catch (RuntimeException e) {
                        this.log.error("config failed for resource=" + resource + ": " + e.getMessage(), e);
                        updatePolicyStatus(policyStatus, CONFIG_FAILED, e.getMessage());
                        createPolicyFailureEvent(resource, policy.getName(), e.getMessage());                        
                        // throw RuntimeException to rollback transaction 
                        throw e;
                    } catch (PolicyConfigException e) {
                        this.log.warn("config failed for resource=" + resource + ": " + e.getMessage());
                        this.log.debug("config failed for resource=" + resource + ": " + e.getMessage(), e);
                        updatePolicyStatus(policyStatus, CONFIG_FAILED, e.getMessage());
                        createPolicyFailureEvent(resource, policy.getName(), e.getMessage());
                        // do not rollback transaction
                    }
                }
                // The count is the batch size, including resources that were skipped as ineligible
                // or already set.
                this.log.info("policy " + policy.getName() + " applied on " + resourceIds.size() + " resources");
                this.log.debug("policy " + policy.getName() + " applied on resources: " + resourceIds);
            }
            this.log.info("Finished applying " + policies.size() + " policies " + policies + " on resources");
            this.log.debug("Finished applying policies: " + getPolicyNames(policies) + " on resources: " + resourceIds);
        } else {
            this.log.debug("Received empty policies or resource list. Therefore not applying any policies.");
        }
    }

    /**
     * Maps policies to their names, in iteration order, for the debug log.
     */
    private static List<String> getPolicyNames(Collection<ManagementPolicy> policies) {
        return new Transformer<ManagementPolicy, String>() {
            public String transform(ManagementPolicy policy) {
                return policy.getName();
            }
        }.transform(policies);
    }

    /**
     * Deletes the status rows of every policy linked to the group for the given resource ids.
     * Config already written to those resources is left as it is.
     */
    public void disconnectPolicyFromResources(ResourceGroup dynamicGroup, List<Integer> resourceIds) {
        final Collection<ManagementPolicy> policies = getGroupPolicies(dynamicGroup);
        for (final ManagementPolicy policy : policies) {
            this.policyStatusDAO.removePolicyStatuses(policy.getId(), resourceIds);
        }
    }

    /**
     * Resources that are null or being deleted asynchronously are skipped. Otherwise the policy's
     * instruction bag is passed to measurementBoss.createMeasurements, and each listed checked
     * exception becomes a validation error on the resource plus a PolicyConfigException.
     */
    private void setMetricInstructions(AuthzSubject subject, ManagementPolicy policy, Resource resource) throws PolicyConfigException {
        if ( resource == null || resource.isInAsyncDeleteState() ) {
            log.debug("Policy metric instruction not applied on resource, since it is being deleted");
            return;
        }
        if ( log.isDebugEnabled() ) {
            log.debug("Setting metric instructions for policy "+ policy.getName() +" on resource " + 
                    resource.getId());
        }
        // The entity id is only needed to record the validation error if creating measurements
        // fails.
        final AppdefEntityID aeid = AppdefUtil.newAppdefEntityId(resource); 
        final Collection<MeasurementInstruction> measurementInstructions = 
        		policy.getMeasurementInstructionBag();
		try {
			measurementBoss.createMeasurements(subject, resource, 
			        measurementInstructions);
		} catch (SessionTimeoutException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		} catch (SessionNotFoundException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		} catch (TemplateNotFoundException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		} catch (AppdefEntityNotFoundException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		} catch (MeasurementCreateException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		} catch (ConfigFetchException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		} catch (PermissionException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		} catch (EncodingException e) {
			setValidationErrorAndWrapException(e, subject, aeid);
		}
    }
    
    /**
     * Writes an event-log entry with status "ERR" for the resource. Every exception is caught and
     * logged, so a failure to log never interrupts the apply loop in syncResources. A deleted
     * resource gets its own warning text.
     */
    private void createPolicyFailureEvent(Resource resource, String policyName, String message){
    	final PolicyConfigFailedEvent event = new PolicyConfigFailedEvent(resource, message);
    	try{
    		final String status = "ERR";
    		this.eventLogManager.createLog(event, "policy '" + policyName + "' config failed" , status, true);
    	}catch(ResourceDeletedException e){
    		log.warn("resource (id="+(null == resource ? "" : resource.getId())+") has been deleted, cannot create policy failed event");
    		log.debug(e, e);
    	}catch(Exception e){
    		log.warn("Cannot create policy failed event on policy (name="+policyName+") resource (id="+(null == resource ? "" : resource.getId())+")");
        	log.debug(e, e);
    	}
    }
    
    /**
     * True only when the resource exists, is not being deleted asynchronously, and has the same
     * prototype as the policy's own resource. That resource was created in createPolicy from the
     * prototype the caller passed.
     */
    private boolean resourceShouldBeEffectedByPolicy(Resource resource, ManagementPolicy policy){
    	if(resource == null || resource.isInAsyncDeleteState()){
    		return false;
    	}
    	
        if(! resource.getPrototype().equals(policy.getResource().getPrototype())) {
        	return false;
        }
        return true;
    }
    
    /**
     * Copies one config type's non-null values from the policy into config and overwrites keys
     * already present. For example, current interval=60 with policy interval=300 yields 300. A
     * type is skipped when its shouldConfig flag is false, which is the case whenever the policy
     * stored no keys of that type.
     */
    private void merge(ConfigResponse config, AllConfigResponses acr, int cfgType){
    	if(acr.getShouldConfig(cfgType) == false){
			return;
		}
        final ConfigResponse toMerge = acr.getConfig(cfgType);
        final Set<String> keys = toMerge.getKeys();
        for(String key : keys){
            final String value = toMerge.getValue(key);
            if(value != null){
                config.setValue(key, value);
            }
        }
    }

    /**
     * When deletion of a resource is requested, every PolicyStatus that names it as member is
     * removed, for all policies.
     */
    public void onApplicationEvent(ResourceDeleteRequestedEvent event) {
        final Resource resource = event.getResource();
        // delete PolicyStatus 
        final List<PolicyStatus> policyStatuses = policyStatusDAO.getPolicyStatuses(Collections.singletonList(resource.getId()));
        for(PolicyStatus status : policyStatuses){
        	this.policyStatusDAO.remove(status);
        }
    }

    /**
     * A null status is ignored. Any exception from the setters is logged with the policy name and
     * member id and not rethrown, so callers such as setAll carry on with the next status.
     */
    private void updatePolicyStatus(PolicyStatus policyStatus, int configStatus, String configStatusBuf){
    	if(policyStatus == null){
    		return;
    	}
		try{
			policyStatus.setConfigStatus(configStatus);
			policyStatus.setConfigStatusBuf(configStatusBuf);
			// The modified time is set to the current millis on every update, including updates to
			// conflict or manual.
			final long now = System.currentTimeMillis();
	        policyStatus.setModified(now);
		}catch(Exception e){
			log.warn(String.format("Cannot create policy status (%d) for policy (%s) and resource (%d)", 
					configStatus, 
        			null == policyStatus.getPolicy() ? "" : policyStatus.getPolicy().getName(), 
    				null == policyStatus.getPolicyGroupMember() ? "" : policyStatus.getPolicyGroupMember().getId()
    				));
			log.debug(e, e);
		}    
   }
    
    /**
     * Returns a status per eligible resource for this policy, creating missing ones with
     * POLICY_CREATED. For each resource, the statuses held by other policies are marked
     * CONFIG_CONFLICT. For example, if resource 7 has statuses for policies 3 and 5 and this is
     * called for policy 5, policy 3's status becomes a conflict and policy 5's status is returned
     * unchanged. An unknown policy id yields an empty map.
     */
    @Transactional(readOnly=false)
    private Map<Integer, PolicyStatus> createPolicyStatusAndUpdateConflicts(Integer policyId, List<Integer> resourceIds){
    	// get the policy
        final ManagementPolicy policy = this.policyDAO.get(policyId);
        if(policy == null){
        	return Collections.<Integer, PolicyStatus>emptyMap();
        }
        // get the policy statuses
    	final Collection<PolicyStatus> statuses = this.policyStatusDAO.getPolicyStatuses(resourceIds);
    	// Integer is the resource id
    	final Map<Integer, Collection<PolicyStatus>> m = new Classifier<PolicyStatus, Integer, PolicyStatus>(){
            public NameValue<Integer, PolicyStatus> classify(PolicyStatus s) {
            	return new NameValue<Integer, PolicyStatus>(s.getPolicyGroupMember().getId(), s);
            }
        }.classify(statuses);
        
        final Map<Integer, PolicyStatus> rtn = new HashMap<Integer, PolicyStatus>();
    	for(final Integer resourceId : resourceIds){
    		final Resource resource = this.resourceManager.getResourceById(resourceId);
    		
    	    if(! resourceShouldBeEffectedByPolicy(resource, policy)){
    	    	continue;
    	    }
    	    
    	    // do we have a conflict with this resource??
    		final Collection<PolicyStatus> policyStatuses = m.get(resourceId);
    		// The resource already has statuses, so they are split into this policy's own status
    		// and the statuses of other policies.
    		if(policyStatuses != null && (! policyStatuses.isEmpty())){
    			final Collection<PolicyStatus> conflicts = new ArrayList<PolicyStatus>();
    			// this is the policy status for the policy that got passed into this method and 
    			// the policy for which we are about to update its config
    			PolicyStatus ps = null;
    			for(PolicyStatus policyStatus : policyStatuses){
    				if(! policyStatus.getPolicy().getId().equals(policyId)){
    					conflicts.add(policyStatus);
    				}else{
    					ps = policyStatus;
    				}
    			}
    			// Only other policies had statuses here, so this policy's status is found or
    			// created before the conflicts are marked.
    			if(ps == null){
    				ps = findOrCreatePolicyStatus(policy, resource, POLICY_CREATED, NO_ACTIONS);
    			}
    			if(! conflicts.isEmpty()){
    				setAll(conflicts, CONFIG_CONFLICT, RESOURCE_CONFIG_CONFLICT);
    			}
    			rtn.put(resourceId, ps);
    		}else{
    			final PolicyStatus policyStatus = findOrCreatePolicyStatus(policy, resource, POLICY_CREATED, NO_ACTIONS);
    			rtn.put(resourceId, policyStatus);
    		}
    	}
    	return rtn;

    }
    
    /**
     * Applies the same code and text to each status. Failures are handled per item inside
     * updatePolicyStatus.
     */
    private void setAll(Collection<PolicyStatus> policyStatuses, int configStatus, String configStatusBuf){
    	for(PolicyStatus ps : policyStatuses){
			updatePolicyStatus(ps, configStatus, configStatusBuf);
    	}
    }
    
    /**
     * A new status is built first but saved only if no row exists for this policy and resource.
     * Otherwise the first existing row is returned with its fields untouched, so the status and
     * buf arguments affect only newly created rows.
     */
    private PolicyStatus findOrCreatePolicyStatus(ManagementPolicy policy, Resource policyGroupMember, int status, String buf){
    	
		PolicyStatus rtn = new PolicyStatus();
		final long now = System.currentTimeMillis();
		rtn.setCreated(now);
		rtn.setModified(now);
		rtn.setPolicy(policy);
		rtn.setPolicyGroupMember(policyGroupMember);
		rtn.setConfigStatus(status);
		rtn.setConfigStatusBuf(buf);
		
		final Collection<PolicyStatus> policyStatuses = this.policyStatusDAO.getPolicyStatusByPolicyIdAndResourceId(policy.getId(), policyGroupMember.getId());
		if(policyStatuses.size() == 0){
			this.policyStatusDAO.save(rtn);
		}else{
			rtn = policyStatuses.iterator().next();
		}
		return rtn;
		
    }

    /**
     * Links the policy to the group by saving a PolicyMember that holds the policy's resource and
     * the group. Nothing is linked when the policy has no resource or it is being deleted. No
     * config is applied here.
     */
    @Transactional(readOnly=false)
	public void addGroupToPolicy(ManagementPolicy policy, ResourceGroup dynamicGroup) {
		final Resource r = policy.getResource();
		if( r == null || r.isInAsyncDeleteState() ) {
			return;
		}
		
		final PolicyMember mem = new PolicyMember();
		mem.setCreated(System.currentTimeMillis());
		mem.setResource(r);
		mem.setResourceGroup(dynamicGroup);

		this.policyDAO.getSession().save(mem);
		
		// force loading of the members in the cache
		this.resourceGroupManager.getMembers(dynamicGroup);
	}
	
	/**
	 * Needs both modify-policy and modify-role permission. It removes the first role in the policy
	 * group's role collection with the same id and stops. A role not in the collection leaves it
	 * unchanged.
	 */
	@Transactional (readOnly = false )
	public void removeRole(AuthzSubject subj, ManagementPolicy policy, Role role) throws PermissionException {
		this.permissionManager.check(subj.getId(), AuthzConstants.authzPolicy, AuthzConstants.perm_modifyPolicy);
	    this.permissionManager.check(subj.getId(), AuthzConstants.authzRole, AuthzConstants.perm_modifyRole);

		final Resource policyResource = policy.getResource();
		final ResourceGroup resourceGroup = this.resourceGroupManager.getResourceGroupByResource(policyResource);
		final Collection<Role> roles = resourceGroup.getRoles();
		
		final Iterator<Role> it = roles.iterator();
		
		while(it.hasNext()) {
			final Role r = it.next();
			if( role.getId().equals(r.getId())) {
				it.remove();
				break;
			}
		}
	}
	
	/**
	 * Same permissions as removeRole. The role is added to the policy group's roles unless
	 * contains, using Role's equality, already finds it.
	 */
	@Transactional (readOnly = false )
	public void addRole(AuthzSubject subj,ManagementPolicy policy, Role role) throws PermissionException {
		this.permissionManager.check(subj.getId(), AuthzConstants.authzPolicy, AuthzConstants.perm_modifyPolicy);
	    this.permissionManager.check(subj.getId(), AuthzConstants.authzRole, AuthzConstants.perm_modifyRole);

                final Resource policyResource = policy.getResource();
		final ResourceGroup resourceGroup = this.resourceGroupManager.getResourceGroupByResource(policyResource);
		final Collection<Role> roles = resourceGroup.getRoles();
		if( !roles.contains(role) ) {
			roles.add(role);
		}
	}
	
    /**
     * Order matters here. Permissions and the name are checked before anything is written. Then
     * the config Crispo and the policy with its instructions are saved and flushed so the policy
     * has an id. That id becomes the instance id of a new policy-type Resource, which in turn
     * anchors the policy's ResourceGroup and the optional alert definition. No resources are
     * synced here.
     */
    @SuppressWarnings("unchecked")
	@Transactional(readOnly=false)
    public ManagementPolicy createPolicy(AuthzSubject subj, String name, String description,
    								Resource proto, 
                                    AlertDefinitionValue adv, 
                                    ConfigResponse measurementConfig, ConfigResponse productConfig, ConfigResponse controlConfig, 
                                    Collection<MeasurementInstruction> measurementInstructions,
                                    Collection<Role> allowedRoles) 
    								throws PermissionException, GroupCreationException, 
    								DuplicateObjectException, PluginException, AlertDefinitionCreateException {

        this.permissionManager.check(subj.getId(), AuthzConstants.authzPolicy, AuthzConstants.perm_createPolicy);
        // Role-modify permission is required only when roles are being assigned.
        if (allowedRoles != null && ! allowedRoles.isEmpty()) {
            this.permissionManager.check(subj.getId(), AuthzConstants.authzRole, AuthzConstants.perm_modifyRole);
        }
        
        final boolean debug = this.log.isDebugEnabled();
        if(debug) {
        	this.log.debug("createPolicy: "+name);
        }
        
        // A duplicate name throws DuplicateObjectException before anything is created.
        verifyUniqueManagementPolicyName(name);
        	
        // add default config where no value exists
        final Crispo crispo = createCrispo(proto, measurementConfig, productConfig, controlConfig);
        
        final ManagementPolicy policy = new ManagementPolicy();
        policy.setConfig(crispo);
        policy.setName(name);
        policy.setDescription(description);
        // The empty bag must exist before saveNewMeasurementInstructions adds to it.
        policy.setMeasurementInstructionBag(new ArrayList<MeasurementInstruction>());
        saveNewMeasurementInstructions(measurementInstructions, policy);
        this.policyDAO.save(policy);
        
        // we need the id generated by the policyDAO.save
        policyDAO.getSession().flush();

        // create resource
        final ResourceType type = this.resourceManager.getResourceTypeById(AuthzConstants.authzPolicy);
        // The resource's instance id is set to the policy id. ResourceIdToPolicyTransformer and
        // getGroupPolicies rely on this to map a resource back to its policy.
        final Resource res = this.resourceManager.createResource(subj, type, proto, policy.getId(), name, false, null);
        policy.setResource(res);
                        
        // The group name joins the policy name with the current time in millis.
        final String uniqueName = "policy="+name+" - timeCreated="+System.currentTimeMillis();
        final ResourceGroup.ResourceGroupCreateInfo cinfo =
                                new ResourceGroup.ResourceGroupCreateInfo(uniqueName, "", APPDEF_TYPE_GROUP_POLICY, null,
                                                                          "", SORT_UNSORTED, true, false);
        this.resourceGroupManager.createResourceGroup(subj, cinfo, res, allowedRoles);
        
        // Deal with the alerts
        final AppdefEntityID aeid = AppdefUtil.newAppdefEntityId(res);

        // The alert definition is optional. When given, it is bound to the policy resource's
        // appdef id and type before it is created.
        if (adv != null) {
            adv.setAppdefId(aeid.getId());
            adv.setAppdefType(aeid.getType());
            this.alertDefinitionManager.createAlertDefinition(adv);
        }

        return policy;

    }

	/**
	 * Each instruction gets the policy as its owner and a null id, so it is saved as a new row
	 * even if the caller passed instructions copied from another policy. The collection must not
	 * be null.
	 */
	private void saveNewMeasurementInstructions(
			Collection<MeasurementInstruction> measurementInstructions,
			ManagementPolicy policy) {
		final Collection<MeasurementInstruction> bag = policy.getMeasurementInstructionBag();
        for (final MeasurementInstruction measurementInstruction : measurementInstructions) {
            measurementInstruction.setManagementPolicy(policy);
            measurementInstruction.setId(null); // so it's not an update
            bag.add(measurementInstruction);
        }
	}

	/**
	 * A null config becomes an empty one. Defaults from every schema that productBoss returns for
	 * the prototype name and config type are then merged in. If no plugin is found, the config is
	 * returned as given and only a debug line is logged.
	 */
	private ConfigResponse addDefaultConfigWhereEmptyValues(ConfigResponse config, String configType, Resource proto) throws PluginException {
        if (config == null){
            config = new ConfigResponse();
        }
        final String protoname = proto.getName();
        
        Map<String, ConfigSchema> configSchemas = null;
        try {
            configSchemas = productBoss.getConfigSchemas(protoname, configType);
            for (final Map.Entry<String, ConfigSchema> platformConfigSchema : configSchemas.entrySet()){
                config = this.addDefaultConfigValues(config, platformConfigSchema.getValue());
            }
        } catch (PluginNotFoundException e) {
            this.log.debug("Plugin "+protoname+" not found for config type"+configType);
        }
        return config;
    }
    
    /**
     * Builds a map from each option's name to its default and merges it into config with merge's
     * second argument false. A null schema leaves config unchanged.
     */
    private ConfigResponse addDefaultConfigValues(ConfigResponse config, ConfigSchema configSchema){
        if (null == configSchema) return config;
        final List<ConfigOption> options = configSchema.getOptions();
        final Map<String, String> keyvals = new HashMap<String,String>();
        for (final ConfigOption co : options){
            keyvals.put(co.getName(), co.getDefault());
        }
        final ConfigResponse newConfig = new ConfigResponse(keyvals);
        config.merge(newConfig, false);
        return config;
    }
    
    /**
     * Flattens the three configs into one map, prefixing each key with its type. For example,
     * product port=80 becomes productConfig-port=80. All three arguments must be non-null;
     * createCrispo ensures this through addDefaultConfigWhereEmptyValues.
     */
    private Map<String, String> getConfigKeyvals(ConfigResponse measurementConfig, ConfigResponse productConfig, ConfigResponse controlConfig){
        final Map<String, String> rtn = new HashMap<String,String>();
        final Map<String, String> mKeyvals = measurementConfig.getConfig();
        final Map<String, String> pKeyvals = productConfig.getConfig();
        final Map<String, String> cKeyvals = controlConfig.getConfig();
        
        for(final Map.Entry<String, String> entry : mKeyvals.entrySet()){
            rtn.put(MEASUREMENT_CONFIG_PREFIX + entry.getKey(), entry.getValue());
        }
        
        for(final Map.Entry<String, String> entry : pKeyvals.entrySet()){
            rtn.put(PRODUCT_CONFIG_PREFIX + entry.getKey(), entry.getValue());
        }
        
        for(final Map.Entry<String, String> entry : cKeyvals.entrySet()){
            rtn.put(CONTROL_CONFIG_PREFIX + entry.getKey(), entry.getValue());
        }
        
        return rtn;
    }

    /**
     * Exact-name lookup with no permission check.
     */
    public ManagementPolicy getPolicyByName(String name) {
        return this.policyDAO.getPolicyByName(name);
    }

    /**
     * A null policy is a no-op. Otherwise both the type-level remove permission and remove
     * permission on this particular policy are required. Dependents are then deleted in order:
     * group, statuses, member links and instructions, then the policy, its Crispo and finally its
     * resource. A veto on removing the resource becomes an unchecked SystemException.
     */
    @Transactional(readOnly=false)
    public void deletePolicy(AuthzSubject subj, ManagementPolicy policy) throws PermissionException {
        if(policy == null) {
        	return;
        }
        
        final boolean debug = this.log.isDebugEnabled();
        if(debug){
        	this.log.debug("deletePolicy: "+policy.getName());
        }
        
        this.permissionManager.check(subj.getId(), AuthzConstants.authzPolicy, AuthzConstants.perm_removePolicy);
        checkCanRemove(subj, policy.getId());

        final Resource resource = policy.getResource();
        
        // One session is shared by the status and member deletions that follow.
        final Session session = this.policyDAO.getSession();
        this.removeAssociatedResourceGroup(policy);
        this.removeAssociatedStatuses(policy, session);
        this.removeAssociatedPolicyMembers(policy, session);
        this.removeAssociatedMeasurementInstructions(policy);
        
        this.policyDAO.remove(policy);

        // The config is read from the in-memory policy object after it has been removed, and is
        // then deleted through CrispoManager.
        final Crispo config = policy.getConfig();
        this.crispoManager.deleteCrispo(config);
        
        try{
        	this.resourceManager.removeResource(subj, resource);
        } catch (VetoException e) {
            throw new SystemException(e);
        }

       
    }
    
	/**
	 * The bag is cleared after the removals, so the in-memory policy no longer holds deleted
	 * instructions. updatePolicy relies on this when it refills the bag.
	 */
	private void removeAssociatedMeasurementInstructions(ManagementPolicy policy) {
		final Collection<MeasurementInstruction> measurementInstructionBag = policy.getMeasurementInstructionBag();
        for (final MeasurementInstruction measurementInstruction : measurementInstructionBag) {
			this.measurementInstructionDAO.remove(measurementInstruction);
		}
        measurementInstructionBag.clear();
        
        // we need to flush in order for the above delete statments to be executed 
        this.measurementInstructionDAO.getSession().flush();
	}

	/**
	 * The policy's group is removed as the overlord. Permission and veto failures are rethrown as
	 * unchecked SystemException.
	 */
	private void removeAssociatedResourceGroup(ManagementPolicy policy) {
        try{
        	final ResourceGroup resourceGroup = this.resourceGroupManager.getResourceGroupByResource(policy.getResource());
        	final AuthzSubject overlord = this.authzSubjectManager.getOverlordPojo();
        	this.resourceGroupManager.removeResourceGroup(overlord, resourceGroup);
        }catch(PermissionException e){
        	throw new SystemException(e);
        }catch(VetoException e){
        	throw new SystemException(e);
        }
		
	}

	/**
	 * Deletes every PolicyMember row that links this policy to a group.
	 */
	private void removeAssociatedPolicyMembers(ManagementPolicy policy,
			final Session session) {
		final List<PolicyMember> memberRefs = this.policyDAO.getGroupsByPolicy(policy);
        for(PolicyMember member : memberRefs ) {
        	 session.delete(member);
        }
	}

	/**
	 * Deletes the policy's status rows for every resource, whatever their code.
	 */
	private void removeAssociatedStatuses(ManagementPolicy policy,
			final Session session) {
        final Collection<PolicyStatus> statuses = this.policyStatusDAO.getPolicyStatus(Collections.singletonList(policy));
        for(PolicyStatus status : statuses) {
        	session.delete(status);
        }
	}

	/**
	 * Maps each PolicyMember linked to the group to its policy through the policy resource's
	 * instance id.
	 */
	private Collection<ManagementPolicy> getGroupPolicies(ResourceGroup dynamicGroup) {
		final Collection<PolicyMember> members = this.policyDAO.getPoliciesByGroupId(dynamicGroup.getId());
		return new Transformer<PolicyMember, ManagementPolicy>() {
			public ManagementPolicy transform(PolicyMember member) {
				return policyDAO.get(member.getResource().getInstanceId());
			}
		}.transform(members);
	}

	/**
	 * Unlinks every policy currently linked to the group.
	 */
	@Transactional(readOnly=false)
	public void removeAllPoliciesFromGroup(ResourceGroup dynamicGroup) {
		final Collection<ManagementPolicy> policies = getGroupPolicies(dynamicGroup);

		this.removePoliciesFromGroup(dynamicGroup, policies);
	}

	@Transactional(readOnly=false)
	public void removePolicyFromGroup(ResourceGroup dynamicGroup, ManagementPolicy policy) {
		this.removePoliciesFromGroup(dynamicGroup, Collections.singleton(policy));
	}

	/**
	 * Statuses are removed only for the group's current members; rows for resources that have
	 * already left the group stay. Then the PolicyMember link is deleted. Config already applied
	 * to the resources is not reverted.
	 */
	private void removePoliciesFromGroup(ResourceGroup dynamicGroup, Collection<ManagementPolicy> policies) {
		final List<Resource> currentMembers = this.resourceGroupManager.getMembers(Collections.singletonList(dynamicGroup));
    	final List<Integer> membersIds = PersistedObjectHelper.getIdsFromCollection(currentMembers);
    	
    	final Session session = this.policyDAO.getSession();

		for(final ManagementPolicy policy : policies) {
			this.policyStatusDAO.removePolicyStatuses(policy.getId(), membersIds);
		
			final PolicyMember pm = this.policyDAO.getPolicyMember(dynamicGroup, policy);
			session.delete(pm);
		}
	}

    @Transactional(readOnly=true)
    public ManagementPolicy getPolicyById(int policyId) {
        return this.policyDAO.get(policyId);
    }

    /**
     * The subject's viewable policies are intersected with those linked to the group. contains
     * depends on ManagementPolicy equality between objects loaded through the two paths.
     */
    @SuppressWarnings("unchecked")
	@Transactional(readOnly=true)
    public List<ManagementPolicy> getReadablePoliciesByGroupId(AuthzSubject subj, int groupId) {
    	// get all the viewable policies
    	final Set<ManagementPolicy> viewables = this.getReadablePolicyResources(subj);
    	
    	// get all the policies associated with the groups
        final Collection<PolicyMember> members = this.policyDAO.getPoliciesByGroupId(groupId);
        // Policies the subject cannot view map to null and are left out.
        final List<ManagementPolicy> readable = new Transformer<PolicyMember, ManagementPolicy>(){
        	public ManagementPolicy transform(PolicyMember m){
        		// intersect the viewables with the associated policies
        		final ManagementPolicy rtn = policyDAO.get(m.getResource().getInstanceId());
        		return viewables.contains(rtn) ? rtn : null;
        	}
        }.transform(members);
        // Removes every null entry, meaning every linked policy the subject cannot view.
        readable.removeAll(Collections.singleton(null));
        return readable;
        
    }

    /**
     * Lists all policies linked to the group, with no permission filtering.
     */
    @SuppressWarnings("unchecked")
	@Transactional(readOnly=true)
	public List<ManagementPolicy> getPoliciesByGroupId(int groupId) {
        final Collection<PolicyMember> members = this.policyDAO.getPoliciesByGroupId(groupId);
        return new Transformer<PolicyMember, ManagementPolicy>(){
        	public ManagementPolicy transform(PolicyMember m){
        		return policyDAO.get(m.getResource().getInstanceId());
        	}
        }.transform(members);
	}

	/**
	 * Splits the policy's flat Crispo keys back into three maps by prefix and strips the prefix.
	 * Keys with none of the three prefixes are dropped. A type with no keys leaves its slot in
	 * AllConfigResponses unset, so merge and setConfig skip that type.
	 */
	public AllConfigResponses getAllConfigResponsesObj(ManagementPolicy policy, AppdefEntityID aeid) {
        final ConfigResponse config = policy.getConfig().toResponse();
        final Map<String, String> keyvals = config.getConfig();
        final Map<String, String> mKeyvals = new HashMap<String, String>();
        final Map<String, String> pKeyvals = new HashMap<String, String>();
        final Map<String, String> cKeyvals = new HashMap<String, String>();
        
        for(final Map.Entry<String, String> entry : keyvals.entrySet()){
            final String key = entry.getKey();
            if(key.startsWith(MEASUREMENT_CONFIG_PREFIX)){
                mKeyvals.put(key.substring(MEASUREMENT_CONFIG_PREFIX.length(), key.length()), entry.getValue());
            }else if(key.startsWith(PRODUCT_CONFIG_PREFIX)){
                pKeyvals.put(key.substring(PRODUCT_CONFIG_PREFIX.length(), key.length()), entry.getValue());
            }else if(key.startsWith(CONTROL_CONFIG_PREFIX)){
                cKeyvals.put(key.substring(CONTROL_CONFIG_PREFIX.length(), key.length()), entry.getValue());
            }
        }
        
        final AllConfigResponses rtn = new AllConfigResponses();
        rtn.setResource(aeid);
        // config type indexes: 0 product, 1 metric, 2 control
        setConfigResponse(mKeyvals, 1, rtn);
        setConfigResponse(pKeyvals, 0, rtn);
        setConfigResponse(cKeyvals, 2, rtn);
        
        return rtn;
    }
    
    /**
     * An empty map leaves the index untouched. A non-empty one sets the config and marks the type
     * as both supported and to be configured.
     */
    private void setConfigResponse(Map<String, String> keyvals, int configTypeIndex, AllConfigResponses rtn){
        if(! keyvals.isEmpty()){
            rtn.setConfig(configTypeIndex, new ConfigResponse(keyvals));
            rtn.setSupports(configTypeIndex, true);
            rtn.setShouldConfig(configTypeIndex, true);
        }
    }
    
    /**
     * Eligible resources go through a fixed order: read the resource's current merged measurement
     * config, overlay the policy's metric, control and product values, then validate with
     * checkConfiguration. Only after that passes is the validation error cleared and each type the
     * policy defines written with just the policy's own values. A validation failure therefore
     * stops before any config is stored.
     */
    private void setConfig(AuthzSubject subject, ManagementPolicy p, Resource r) throws PolicyConfigException{
    	
    	if(! resourceShouldBeEffectedByPolicy(r, p)){
    		return;
    	}
        
        final AppdefEntityID aeid = AppdefUtil.newAppdefEntityId(r);
        final boolean debug = this.log.isDebugEnabled();
        try{
        	final AllConfigResponses acr = getAllConfigResponsesObj(p, aeid);
            // The merged current config lets checkConfiguration validate the full configuration
            // the resource will have once the policy's values are written.
            final ConfigResponse config = configManager.getMergedConfigResponse(subject, 
            				"measurement", aeid, false);
            
            // config type indexes: 0 product, 1 metric, 2 control
            merge(config, acr, 1);
            merge(config, acr, 2);
            merge(config, acr, 0);
	        if (debug) this.log.debug("checking config for aeid=" + aeid);
			this.measurementManager.checkConfiguration(subject, aeid, config, false);
	        configManager.clearValidationError(subject, aeid) ;
	        if (debug) this.log.debug("setting config for policy=" + p.getName() + ", aeid=" + aeid + ", config=" + config);
            
	        if(acr.getShouldConfig(1)){
	        	configManager.setConfigResponse(subject, aeid, acr.getMetricConfig(), 
	        			"measurement", true, false);
	        }
	        if(acr.getShouldConfig(0)){
	        	configManager.setConfigResponse(subject, aeid, acr.getProductConfig(), 
	        			"product", true, false);
	        }
	        if(acr.getShouldConfig(2)){
	        	configManager.setConfigResponse(subject, aeid, acr.getControlConfig(), 
	        			"control", true, false);
	        }
            // notify that the resource was updated
            this.zeventManager.enqueueEventAfterCommit(new ResourceUpdatedZevent(subject, aeid, false));
	        
        	
        }catch(InvalidConfigException e){
        	setValidationErrorAndWrapException(e, subject, aeid);
        }catch(PermissionException e){
        	setValidationErrorAndWrapException(e, subject, aeid);
        }catch(EncodingException e){
        	setValidationErrorAndWrapException(e, subject, aeid);
        }catch(ApplicationException e){
        	setValidationErrorAndWrapException(e, subject, aeid);
        } 
    }
    
    /**
     * Records the message as the resource's validation error and then always throws
     * PolicyConfigException wrapping the original exception. Every catch branch that calls it
     * therefore ends in that throw.
     */
    private void setValidationErrorAndWrapException(Exception setConfigException, AuthzSubject subject, AppdefEntityID aeid) throws PolicyConfigException{
        try{
            configManager.setValidationError(subject, aeid, setConfigException.getMessage());
        }catch(Exception internalException){
        	// intentionally log this exception, since the setConfigException will get thrown and the
        	// internalException will get swallowed
        	log.error("setValidationError failed." + internalException.getMessage(), internalException);
        }
    	throw new PolicyConfigException(setConfigException);
    }

    /**
     * Returns every policy with no permission filter.
     */
    @Transactional(readOnly=true)
	public Collection<ManagementPolicy> getPolicies() {
		return this.policyDAO.findAll();
	}

    
    /**
     * Check for remove permission on policies. If no removable policy is found,
     * then throw permission exception.
     * @param subj
     * @param policyId used in the error message
     * @throws PermissionException
     */
    private void checkCanRemove(AuthzSubject subj, int policyId)
        throws PermissionException {
        // The transformer returns the policy only for this id and null for any other, so the check
        // passes only when the subject's removable resources include this policy.
        final IntegerTransformer<ManagementPolicy> transformer = this.new ResourceIdToPolicyTransformer(policyId);
        final List<Integer> types = Collections.singletonList(AuthzConstants.perm_removePolicy);
        final Set<ManagementPolicy> set = permissionManager.findResourcesByOperationIds(subj, types, transformer);
        if(!containsPolicy(set, policyId)){
        	throw new PermissionException(subj.getName() + " cannot delete policyId=" + policyId);
        }
        
    }
    
    /**
     * Same as checkCanRemove, but checks the modify-policy operation and reports "cannot modify".
     */
    private void checkCanModify(AuthzSubject subj, int policyId)
        throws PermissionException {
        final IntegerTransformer<ManagementPolicy> transformer = this.new ResourceIdToPolicyTransformer(policyId);
        final List<Integer> types = Collections.singletonList(AuthzConstants.perm_modifyPolicy);
        final Set<ManagementPolicy> set = permissionManager.findResourcesByOperationIds(subj, types, transformer);
        if(!containsPolicy(set, policyId)){
        	throw new PermissionException(subj.getName() + " cannot modify policyId=" + policyId);
        }
    }

    /**
     * Returns false for a null set, and skips null entries and entries without an id while it
     * searches by id value.
     */
    private static boolean containsPolicy(Set<ManagementPolicy> set, int policyId) {
        if (set == null) {
            return false;
        }
        for (final ManagementPolicy p : set) {
            if (p != null && p.getId() != null && p.getId().intValue() == policyId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type-level check only: it asks whether the subject may modify policies in general, not a
     * given one.
     */
    public void checkCanModify(AuthzSubject subj)
    throws PermissionException {
        permissionManager.check(subj.getId(), AuthzConstants.authzPolicy, AuthzConstants.perm_modifyPolicy);
    }
    
    /**
     * note this method will return NULL if the subject doesn't have VIEW permission on the resource.
     */
    @Transactional(readOnly=true)
    public ManagementPolicy getReadablePolicyById(AuthzSubject subj, int policyId) {
    	final ResourceType resourceType = this.resourceManager.getResourceTypeById(AuthzConstants.authzPolicy);
        final List<ResourceType> types = Collections.singletonList(resourceType);
    	final IntegerTransformer<ManagementPolicy> transformer = this.new ResourceIdToPolicyTransformer(policyId);
    	final Set<ManagementPolicy> set = permissionManager.findViewableResources(subj, types, SORT_UNSORTED, transformer);
    	return (set.isEmpty()) ? null : set.iterator().next();
    }
    
    /**
     * Returns the policies the subject is allowed to view.
     */
    @Transactional(readOnly=true)
    public Set<ManagementPolicy> getReadablePolicyResources(AuthzSubject subj) {
        final ResourceType resourceType = this.resourceManager.getResourceTypeById(AuthzConstants.authzPolicy);
        final List<ResourceType> types = Collections.singletonList(resourceType);
        final IntegerTransformer<ManagementPolicy> transformer = this.new ResourceIdToPolicyTransformer();
        return permissionManager.findViewableResources(subj, types, SORT_UNSORTED, transformer);
    }
    
    /**
     * Turns a policy-type resource id into its policy by reading the resource's instance id. With
     * a policyId set, any other policy yields null. Null or deleting resources also yield null.
     */
    private class ResourceIdToPolicyTransformer extends IntegerTransformer<ManagementPolicy>{
    	private Integer policyId = null;
    	private ResourceIdToPolicyTransformer(){
    		
    	}
    	private ResourceIdToPolicyTransformer(int policyId){
    		this.policyId = policyId;
    	}
        public ManagementPolicy transform(Integer resourceId){
            final Resource resource = resourceManager.getResourceById(resourceId);
            if (resource == null || resource.isInAsyncDeleteState()) {
                return null;
            }
            final int policyID = resource.getInstanceId().intValue();
            return (policyId == null || policyId.intValue() == policyID )?
            		getPolicyById(policyID) : null;
        }
    }
    
    /**
     * Steps run in order: modify permission on this policy, a uniqueness check only if the name
     * changed, roles, name and description, the old Crispo swapped for a new one with defaults,
     * and the instructions replaced. The resource is then marked dirty and the policy saved.
     * Resyncing the policy's resources is left to a PolicyUpdatedZevent that fires after commit.
     */
    @Transactional(readOnly=false)
    public ManagementPolicy updatePolicy(AuthzSubject subj, ManagementPolicy policy, 
                                         String name,
                                         String description, Resource proto,
                                         AlertDefinitionValue adv, 
                                         ConfigResponse measurementConfig, ConfigResponse productConfig, ConfigResponse controlConfig,
                                         Collection<MeasurementInstruction> measurementInstructions,
                                         Collection<Role> allowedRoles) 
    									throws PluginException, DuplicateObjectException, PermissionException  {
        
        final boolean debug = this.log.isDebugEnabled();
        if(debug){
        	this.log.debug("updatePolicy: "+name);
        }
        
        // Compared before setName overwrites the old name. Checking uniqueness only on a change
        // keeps an unchanged name from matching the policy itself. name must be non-null.
        final boolean isNameChanged = isNameChanged(name, policy.getName());
        
        checkCanModify(subj, policy.getId().intValue());

        if (isNameChanged) {
            verifyUniqueManagementPolicyName(name);
        }

        // update roles
        updateRoles(subj, policy, allowedRoles);
        
        // update policy
        policy.setName(name);
        policy.setDescription(description);
        // The old Crispo is deleted before the new one is created and attached, so the policy
        // holds only the new config.
        final Crispo oldCrispo = policy.getConfig();
        this.crispoManager.deleteCrispo(oldCrispo);
        final Crispo crispo = createCrispo(proto, measurementConfig, productConfig, controlConfig);
        policy.setConfig(crispo);
        
        removeAssociatedMeasurementInstructions(policy);
        saveNewMeasurementInstructions(measurementInstructions, policy);
        
        // tell the resource to update
        policy.getResource().markDirty();
        this.policyDAO.save(policy);
        
        // The event lists the resources that have a status row for this policy.
        // handlePolicyUpdatedZevent later reapplies to all of them, including those already
        // successfully set.
        enqueuePolicyUpdatedZevent(policy);
                
        return policy;
    }

	/**
	 * Delegates to rolesHelper with the policy's group, which holds the policy's roles.
	 */
	private void updateRoles(AuthzSubject subj, ManagementPolicy policy,
			Collection<Role> allowedRoles) throws PermissionException {
		final Resource resource = policy.getResource();
        final ResourceGroup group = this.resourceGroupManager.getResourceGroupByResource(resource);
        this.rolesHelper.updateCurrentRoles(subj, group, allowedRoles);
	}

	private void enqueuePolicyUpdatedZevent(ManagementPolicy policy) {
		final List<Integer> resourceIds = getPolicyResources(policy);
        this.zeventManager.enqueueEventAfterCommit(new PolicyUpdatedZevent(policy.getId(), resourceIds));
	}

    /**
     * Wraps the single policy in a list for getPoliciesResources.
     */
    @SuppressWarnings("unchecked")
	public List<Integer> getPolicyResources(ManagementPolicy policy) {
		final List<ManagementPolicy> policies = new ArrayList<ManagementPolicy>(1);
    	policies.add(policy);
    	return getPoliciesResources(policies);
	}

	/**
	 * Collects the member resource id of every status row of the given policies, whatever its
	 * code, including failed, conflict and manual.
	 */
	@SuppressWarnings("unchecked")
	private List<Integer> getPoliciesResources(List<ManagementPolicy> policies) {
		final Collection<PolicyStatus> policyStatuses = this.policyStatusDAO.getPolicyStatus(policies);
		final List<Integer> resourceIds = new Transformer<PolicyStatus, Integer>() {
			public Integer transform(PolicyStatus r) {
				return r.getPolicyGroupMember().getId();
			}
		}.transform(policyStatuses);
		return resourceIds;
	}

    /**
     * The new name must be non-null, because equals is called on it.
     */
    private boolean isNameChanged(String newName, String oldName) {
        return !newName.equals(oldName);
    }

    /**
     * Defaults are added to each of the three configs, which are then flattened with prefixes into
     * one map and saved as a new Crispo. Unknown plugins leave that type's config as given.
     */
    private Crispo createCrispo(Resource proto, ConfigResponse measurementConfig, ConfigResponse productConfig, ConfigResponse controlConfig) throws PluginException {
        // add default config where no value exists
        measurementConfig = addDefaultConfigWhereEmptyValues(measurementConfig, "measurement", proto);
        productConfig = addDefaultConfigWhereEmptyValues(productConfig, "product", proto);
        controlConfig = addDefaultConfigWhereEmptyValues(controlConfig, "control", proto);
        
        final Map<String, String> keyvals = getConfigKeyvals(measurementConfig, productConfig, controlConfig);
        final Crispo crispo = this.crispoManager.createCrispo(keyvals, true);
        return crispo;
    }

    /**
     * Any existing policy with the same name, the caller's own included, causes a
     * DuplicateObjectException.
     */
    private void verifyUniqueManagementPolicyName(String name) throws DuplicateObjectException{
        final ManagementPolicy p = this.policyDAO.getPolicyByName(name);
        if(p != null){
            throw new DuplicateObjectException("a policy with name=" + name + " already exists");
        }
    }

    /**
     * Collection of Role (pojos).
     */
    @Transactional(readOnly=true)
	public Collection<Role> getRoles(ManagementPolicy managementPolicy) {
        final Resource resource = managementPolicy.getResource();
        final ResourceGroup resourceGroup = this.resourceGroupManager.getResourceGroupByResource(resource);
		Collection<Role> c = resourceGroup.getRoles();
		if(c == null){
			c = Collections.<Role>emptyList();
		}
        // don't let the caller modify the Roles
        return Collections.unmodifiableCollection(c);
    }

    /**
     * Every status on the resource, for any policy, becomes CONFIG_MANUAL. This does not stop
     * later syncs: syncResources skips only resources at CONFIG_SUCCESSFULLY_SET, so a later group
     * event for the resource applies the policy again.
     */
    @Transactional(readOnly=false)
    public void setManualConfigOnResource(Integer resourceId)  {
        final boolean debug = this.log.isDebugEnabled();
        if(debug){
            this.log.debug("set manual config. resource " + resourceId);
        }
        final Collection<PolicyStatus> policyStatuses = this.policyStatusDAO.getPolicyStatuses(Collections.singletonList(resourceId));
        setAll(policyStatuses, CONFIG_MANUAL, RESOURCE_CONFIG_MANUAL);
    }

    /**
     * Returns only statuses at CONFIG_SUCCESSFULLY_SET for the resource.
     */
    private Collection<PolicyStatus> getActivePolicyStatusByResourceId(Integer resourceId){
        final Collection<PolicyStatus> policyStatuses = 
                this.policyStatusDAO.getPolicyStatusByResourceIdAndConfigStatus(resourceId,
                        CONFIG_SUCCESSFULLY_SET);
        return policyStatuses;         
    }

    /**
     * Returns the name of the first successfully applied policy in the order the DAO returns them,
     * or "None" when there is none.
     */
    @Transactional(readOnly=true)
    public String getEffectivePolicy(Integer resourceId) {
        final Collection<PolicyStatus> policyStatuses = getActivePolicyStatusByResourceId(resourceId);
        if (policyStatuses != null) {
            for (Iterator<PolicyStatus> iterator = policyStatuses.iterator(); iterator.hasNext();) {
                final PolicyStatus ps = iterator.next();
                return ps.getPolicy().getName();
            }
        }
        return EFFECTIVE_POLICY_NONE;
    }
    
    /**
     * Each event is timed and its elapsed time added to the stats collector. A runtime exception
     * from one event, such as the rethrow in syncResources, leaves the rest of the list
     * unprocessed.
     */
    @Transactional(readOnly=false)
	public void processEvents(final List<Zevent> list) {
        if (this.doNotProcessEvents.get()) {
            return;
        }
        for (final Zevent zevent : list) {
            final StopWatch watch = new StopWatch();
            processZEvent(zevent);
            this.concurrentStatsCollector.addStat(watch.getElapsed(), POLICY_MANAGER_PROCESS_EVENTS_TIME);
        }
	}

    /**
     * Events are dispatched by type, and types not listed are ignored. The finally block makes
     * sure the debug timing is logged even when a handler throws.
     */
    private void processZEvent(Zevent zevent) {
        final boolean debug = this.log.isDebugEnabled();
        final StopWatch watch = new StopWatch();
        if (debug) {
            this.log.debug("processZEvent::handling " + zevent.getClass().getName());
            watch.markTimeBegin(zevent.getClass().getName());
        }
        try {
            if (zevent instanceof PolicyUpdatedZevent) {
                handlePolicyUpdatedZevent((PolicyUpdatedZevent) zevent);
            } else if (zevent instanceof DynamicGroupUpdateZevent) {
                handleDynamicGroupUpdateZevent((DynamicGroupUpdateZevent) zevent);
            } else if (zevent instanceof GroupMembersAddedZevent) {
                handleGroupMembersAddedZevent((GroupMembersAddedZevent) zevent);
            } else if (zevent instanceof ResourceContentChangedZevent) {
                handleResourceContentChangedZevent((ResourceContentChangedZevent) zevent);
            } else if (zevent instanceof ManualMeasurementScheduleZevent) {
                handleManualMeasurementScheduleZevent((ManualMeasurementScheduleZevent) zevent);
            }
        } finally {
            if (debug) {
                watch.markTimeEnd(zevent.getClass().getName());
                this.log.debug("processZEvent: " + watch);
            }
        }
    }
}
