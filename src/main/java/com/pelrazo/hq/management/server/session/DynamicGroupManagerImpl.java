/*
 * Manages resource groups whose members are computed from criteria rather than assigned by hand.
 * It creates, updates and removes them, and keeps their membership current as users, roles, groups
 * and resources change. Create and update store the group, its roles, criteria and policies,
 * compute its members through updateGroupMembership, then enqueue a dynamic-group event after
 * commit that comes back to this same service. Buffered event batches arrive at processEvents,
 * which sends each event by type to a handler. Handlers recalculate groups and cascade: a group
 * with roles changes what those roles' subjects can view, so the groups they own are recomputed in
 * turn, with per-cascade ignored sets stopping repeats.
 */
package com.pelrazo.hq.management.server.session;

import com.pelrazo.hq.authz.server.session.events.group.DynamicGroupCreateZevent;
import com.pelrazo.hq.authz.server.session.events.group.DynamicGroupDeletedZevent;
import com.pelrazo.hq.authz.server.session.events.group.DynamicGroupUpdateZevent;
import com.pelrazo.hq.management.shared.DynamicGroupManager;
import com.pelrazo.hq.management.shared.GroupCriteriaManager;
import com.pelrazo.hq.management.shared.PolicyManager;
import com.pelrazo.hq.management.shared.RolesHelper;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.server.session.ResourceContentChangedZevent;
import org.hyperic.hq.appdef.server.session.ResourceCreatedZevent;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefUtil;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceGroupDAO;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.server.session.events.group.GroupAddedToRolesZevent;
import org.hyperic.hq.authz.server.session.events.group.GroupMembersAddedZevent;
import org.hyperic.hq.authz.server.session.events.group.GroupMembersRemovedZevent;
import org.hyperic.hq.authz.server.session.events.group.GroupRelatedZevent;
import org.hyperic.hq.authz.server.session.events.group.GroupRemovedFromRolesZevent;
import org.hyperic.hq.authz.server.session.events.role.GroupsAddedToRoleZevent;
import org.hyperic.hq.authz.server.session.events.role.GroupsRemovedFromRoleZevent;
import org.hyperic.hq.authz.server.session.events.role.RoleDeletedZevent;
import org.hyperic.hq.authz.server.session.events.role.RolePermissionsChangedZevent;
import org.hyperic.hq.authz.server.session.events.role.SubjectsAddedToRoleZevent;
import org.hyperic.hq.authz.server.session.events.role.SubjectsRemovedFromRoleZevent;
import org.hyperic.hq.authz.server.session.events.subject.SubjectAddedToRolesZevent;
import org.hyperic.hq.authz.server.session.events.subject.SubjectDeletedZevent;
import org.hyperic.hq.authz.server.session.events.subject.SubjectRemovedFromRolesZevent;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.AuthzSubjectValue;
import org.hyperic.hq.authz.shared.GroupCreationException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.authz.shared.RoleManager;
import org.hyperic.hq.bizapp.server.session.ResourceOwnerChangedZevent;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.common.VetoException;
import org.hyperic.hq.common.utils.PersistedObjectHelper;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.grouping.shared.GroupDuplicateNameException;
import org.hyperic.hq.management.shared.GroupCriteria;
import org.hyperic.hq.management.shared.ManagementPolicy;
import org.hyperic.hq.stats.ConcurrentStatsCollector;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventManager;
import org.hyperic.util.NoActionIntegerTransformer;
import org.hyperic.util.Transformer;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.hyperic.util.timer.StopWatch;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods default to read-only transactions. The methods that create, change, remove or
 * recalculate groups, and processEvents, declare readOnly = false themselves.
 */
@Service
@Transactional(readOnly = true)
public class DynamicGroupManagerImpl implements DynamicGroupManager {

    private Log log = LogFactory.getLog(DynamicGroupManagerImpl.class);

    /**
     * Group type passed when dynamic groups are created and compared with getGroupType to tell
     * them from other groups. The DAO lookups by type use the same value, so all three uses must
     * agree.
     */
    private static final int APPDEF_TYPE_GROUP_DYNAMIC = 16;
    /**
     * Stat key registered in subscribe and fed with each event's handling time in processEvents.
     * Both places must use this same key.
     */
    private static final String DYNAMIC_GROUP_PROCESS_EVENTS_TIME = "DYNAMIC_GROUP_PROCESS_EVENTS_TIME";

    @Autowired
    private ResourceGroupManager resourceGroupManager;
    @Autowired
    private GroupCriteriaManager groupCriteriaManager;
    @Autowired
    private ConcurrentStatsCollector concurrentStatsCollector;
    @Autowired
    private ResourceGroupDAO resourceGroupDAO;
    @Autowired
    private PolicyManager policyManager;
    @Autowired
    private RolesHelper rolesHelper;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    protected AuthzSubjectManager authzSubjectManager;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private ZeventManager zeventManager;
    @Autowired
    private ResourceManager resourceManager;
    /**
     * Used only by the resource-created handler, which hands owner ids to it instead of
     * recalculating groups straight away.
     */
    @Autowired
    private TimedDynamicGroupRecalculator recalculator;

    /**
     * Read at the start of each processEvents call. When true, the whole batch is dropped without
     * being handled. The atomic holder gives every thread a consistent read of the value.
     */
    private AtomicBoolean doNotProcessEvents = new AtomicBoolean(false);

    /**
     * Taken from the factory rather than injected. It serves the policy-view check, the modify
     * check and both viewable-resource lookups in the owner-change handler.
     */
    private final PermissionManager permissionManager = PermissionManagerFactory.getInstance();

    /**
     * Runs once after injection. The listened classes below must stay in step with the instanceof
     * chain in processZEvent. A class listed here but not handled there is received and does
     * nothing, and a handled class missing here never arrives.
     */
    @PostConstruct
    public void subscribe() {
        this.concurrentStatsCollector.register(DYNAMIC_GROUP_PROCESS_EVENTS_TIME);
        Set<Class<? extends Zevent>> listenEvents = new HashSet<Class<? extends Zevent>>();

        listenEvents.add(SubjectAddedToRolesZevent.class);
        listenEvents.add(SubjectRemovedFromRolesZevent.class);
        listenEvents.add(SubjectsAddedToRoleZevent.class);
        listenEvents.add(SubjectsRemovedFromRoleZevent.class);
        listenEvents.add(ResourceContentChangedZevent.class);
        listenEvents.add(ResourceOwnerChangedZevent.class);
        listenEvents.add(GroupsAddedToRoleZevent.class);
        listenEvents.add(GroupMembersRemovedZevent.class);
        listenEvents.add(GroupMembersAddedZevent.class);
        listenEvents.add(ResourceCreatedZevent.class);
        listenEvents.add(GroupAddedToRolesZevent.class);
        listenEvents.add(GroupsRemovedFromRoleZevent.class);
        listenEvents.add(GroupRemovedFromRolesZevent.class);
        listenEvents.add(SubjectDeletedZevent.class);
        listenEvents.add(RoleDeletedZevent.class);
        listenEvents.add(RolePermissionsChangedZevent.class);

        // These three events are enqueued after commit by this class's own create, update and
        // remove methods. Their handling is where the cascade for those changes happens.
        listenEvents.add(DynamicGroupCreateZevent.class);
        listenEvents.add(DynamicGroupUpdateZevent.class);
        listenEvents.add(DynamicGroupDeletedZevent.class);

        // The listener registered is the container bean fetched from Bootstrap, not this, so event
        // batches reach processEvents through that bean.
        DynamicGroupManager dgm = Bootstrap.getBean(DynamicGroupManager.class);
        this.zeventManager.addBufferedListener(listenEvents, dgm);
    }

    /**
     * Create a Dynamic Group
     */
    @Override
    @Transactional(readOnly = false)
    public ResourceGroup createDynamicGroup(AuthzSubject subj, String name, String description,
                                            String location, GroupCriteria criteria,
                                            Collection<ManagementPolicy> managementPolicies,
                                            Collection<Role> allowedRoles)
    throws PermissionException, GroupDuplicateNameException {
        // GroupCreationException from any step below is rethrown as an unchecked SystemException,
        // so callers see only the two declared exceptions.
        try {
            boolean debug = log.isDebugEnabled();
            if (debug) {log.debug("createDynamicGroup: "+ name);}

            // The policy view permission is demanded only when policies are supplied. A null or
            // empty collection skips the check.
            if (managementPolicies != null && !managementPolicies.isEmpty()) {
                permissionManager.check(subj.getId(), AuthzConstants.authzPolicy,
                    AuthzConstants.perm_viewPolicy);
            }


            // The group starts with no roles and no resources. Roles, criteria and policies are
            // attached next, and membership is computed last because updateGroupMembership reads
            // the owner, roles and criteria that were just set.
            ResourceGroup.ResourceGroupCreateInfo cinfo = new ResourceGroup.ResourceGroupCreateInfo(name, description,
                APPDEF_TYPE_GROUP_DYNAMIC, null, location, 0, false, false);
            Collection<Role> roles = Collections.emptyList();
            Collection<Resource> resources = Collections.emptyList();

            // Create Group
            ResourceGroup dynamicGroup = this.resourceGroupManager.createResourceGroup(subj, cinfo,
                roles, resources);

            // add Roles to Group
            this.addRolesToGroup(subj, allowedRoles, dynamicGroup);
            // Add criteria
            this.groupCriteriaManager.createCriteriaAndAddToGroup(subj, dynamicGroup, criteria);

            // Policies are linked after the roles and criteria and before membership is computed.
            // Null policies add nothing here.
            this.addPoliciesToGroup(subj, managementPolicies, dynamicGroup);

            // calculate the members of the new dynamic group
            this.updateGroupMembership(dynamicGroup);

            // Enqueued after commit so the handler finds the stored group. Handling it
            // recalculates this group as the trigger and cascades through its roles even if its
            // members already match.
            zeventManager.enqueueEventAfterCommit(new DynamicGroupCreateZevent(dynamicGroup));
            return dynamicGroup;
        } catch (GroupCreationException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Null or empty roles leave the group with none, which makes it isolated: it then never
     * cascades to other owners' groups.
     */
    private void addRolesToGroup(AuthzSubject subj, Collection<Role> allowedRoles,
                                 ResourceGroup group)
    throws PermissionException {
        if (allowedRoles == null || allowedRoles.isEmpty()) {
            return;
        }

        this.rolesHelper.addResourceGroupRoles(subj, group, allowedRoles);
    }

    /**
     * Each supplied policy is linked to the group one at a time. A null collection returns early,
     * and an empty one links nothing.
     */
    private void addPoliciesToGroup(AuthzSubject subj,
                                    Collection<ManagementPolicy> managementPolicies,
                                    ResourceGroup resourceGroup) {
        if (managementPolicies == null) {
            return;
        }
        for (ManagementPolicy policy : managementPolicies) {
            this.policyManager.addGroupToPolicy(policy, resourceGroup);
        }
    }

    @Override
    public Collection<ResourceGroup> getDynamicGroups() {
        return this.resourceGroupDAO.findByGroupType(APPDEF_TYPE_GROUP_DYNAMIC);
    }

    @Override
    public ResourceGroup getDynamicGroupById(int groupId) {
        // Loads by id without checking the group type. Callers that need a dynamic group test
        // isGroupDynamic themselves, as the subject-deleted and role-deleted handlers do.
        return this.resourceGroupDAO.get(groupId);
    }

    /**
     * Returns groups of the dynamic type owned by any of the given subjects, in one DAO query.
     */
    public Collection<ResourceGroup> getDynamicGroupsByOwners(Collection<AuthzSubject> owners) {
        return this.resourceGroupDAO.getGroupsByTypeAndOwners(APPDEF_TYPE_GROUP_DYNAMIC, owners);
    }

    @Override
    public void checkCanModify(AuthzSubject authzSubject, ResourceGroup resourceGroup)
    throws PermissionException {
        // Permission is checked on the group's own resource, turned into an appdef entity id.
        this.permissionManager.checkModifyPermission(authzSubject,
            AppdefUtil.newAppdefEntityId(resourceGroup.getResource()));
    }

    @Override
    @Transactional(readOnly = false)
    public void removeDynamicGroup(AuthzSubject subj, int groupId) throws PermissionException {
        // The public form always enqueues the deleted event, passing false for
        // isDuringCalculation.
        removeDynamicGroup(subj, groupId, false);     
    }
    
	/**
	 * Returns the roles the group had before removal, or an empty set when no group has this id.
	 * Passing true for isDuringCalculation removes the group without enqueuing the deleted event.
	 */
	@Transactional(readOnly = false)
	public Collection<Role> removeDynamicGroup(AuthzSubject subj, int groupId, boolean isDuringCalculation)
			throws PermissionException {
	
        ResourceGroup dynamicGroup = this.resourceGroupDAO.get(groupId);
        if (dynamicGroup == null) {
            return Collections.<Role> emptySet();
        }

        boolean debug = log.isDebugEnabled();
        if (debug) {log.debug("removeDynamicGroup: "+ dynamicGroup.getName() + getIsDuringCalculationMessage(isDuringCalculation));}
        try {
        	// Owner and roles are captured before removal because the group is gone afterwards.
        	// The deleted event carries them so its handler can still cascade.
        	AuthzSubject groupOwner = dynamicGroup.getResource().getOwner();
            // Copied into a new list so the returned roles and the event's roles do not depend on
            // the removed group's own collection.
            Collection<Role> groupRoles = new ArrayList<Role>(dynamicGroup.getRoles());
            // remove management policies
            this.policyManager.removeAllPoliciesFromGroup(dynamicGroup);

            // Management policies are detached first, so removing the group leaves no policy still
            // linked to it.
            this.resourceGroupManager.removeResourceGroup(subj, dynamicGroup);
            if (!isDuringCalculation){
            	this.zeventManager.enqueueEventAfterCommit(new DynamicGroupDeletedZevent(dynamicGroup, groupOwner, groupRoles));
            }
			return groupRoles;
        } catch (VetoException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }


	/**
	 * Suffix appended to debug messages. It is empty unless the flag is set.
	 */
	private static String getIsDuringCalculationMessage(boolean isDuringCalculation) {
		return isDuringCalculation? " <<is during caclculation!>>" :"";
	}

    @Override
    @Transactional(readOnly = false)
    public ResourceGroup updateDynamicGroup(AuthzSubject subj, ResourceGroup dynamicGroup,
                                            String name, String description, String location,
                                            GroupCriteria criteria,
                                            Collection<ManagementPolicy> managementPolicies,
                                            Collection<Role> allowedRoles)
    throws PermissionException, GroupDuplicateNameException, NotFoundException {
        // The previous roles are read after updateGroup and before updateRoles. Role changes
        // therefore show up as a difference between the event's prevRoles and the group's new
        // roles.
        boolean debug = log.isDebugEnabled();
        if (debug) {log.debug("updateDynamicGroup: "+ name);} 
        // update resource group and it's related resource
        dynamicGroup = this.resourceGroupManager.updateGroup(subj, dynamicGroup, name, description,
            location);

        // The copy keeps the old roles intact while updateRoles changes the group. The update
        // handler recalculates through these roles, because subjects of a removed role may now see
        // less.
        Collection<Role> prevRoles = new ArrayList<Role>(dynamicGroup.getRoles());
        
        // update roles
        this.updateRoles(subj, dynamicGroup, allowedRoles);

        // update criteria
        this.groupCriteriaManager.updateCriteria(subj, dynamicGroup, criteria);

        // update policies
        Collection<ManagementPolicy> policiesToAdd = new HashSet<ManagementPolicy>(
            managementPolicies);
        // remove policies which are not needed to change
        List<ManagementPolicy> existingPolicies = this.policyManager
        .getReadablePoliciesByGroupId(subj, dynamicGroup.getId());
        // policiesToAdd starts as the requested policies and must be non-null, since the HashSet
        // constructor throws on null. Example: requested {A,B} and existing {B,C}. C is removed
        // from the group, B is kept and dropped from the set, and only A is left to add.
        for (ManagementPolicy existingPolicy : existingPolicies) {
            if (policiesToAdd.contains(existingPolicy)) {
                // policy is already assigned - keep it
                policiesToAdd.remove(existingPolicy);
            } else {
                // policy is not in the updated list, remove from group
                this.policyManager.removePolicyFromGroup(dynamicGroup, existingPolicy);
            }
        }
        // add policies if not exists yet
        this.addPoliciesToGroup(subj, policiesToAdd, dynamicGroup);

        // Members are recomputed only after the name, roles, criteria and policies are all
        // updated, because the computation reads the roles and criteria.
        this.updateGroupMembership(dynamicGroup);
        
        // The event carries the old roles so its handler can cascade through roles the group no
        // longer has, as well as through the new ones.
        this.zeventManager.enqueueEventAfterCommit(new DynamicGroupUpdateZevent(dynamicGroup, prevRoles));
        return dynamicGroup;
    }

    /**
     * All comparison of current and requested roles is left to rolesHelper.
     */
    private void updateRoles(AuthzSubject subj, ResourceGroup group, Collection<Role> allowedRoles)
    throws PermissionException {
        this.rolesHelper.updateCurrentRoles(subj, group, allowedRoles);
    }

    /**
     * Runs as the overlord, so the caller's own permissions play no part. It returns the members
     * of every group tied to the role.
     */
    public List<Resource> getRoleResources(Role role) {
        AuthzSubject overlord = getOverlord();
        List<Resource> viewableRoleResourceIds = new ArrayList<Resource>();
        Collection<ResourceGroup> roleResourceGroup = null;
        try {
            roleResourceGroup = this.roleManager.getResourceGroupsByRole(overlord, role);
            // If either lookup throws, the error is logged and an empty list is returned rather
            // than an exception.
            viewableRoleResourceIds.addAll(this.resourceGroupManager.getMembers(roleResourceGroup));
        } catch (PermissionException e) {
            log.error(e, e);
        } catch (NotFoundException e) {
            log.error(e, e);
        }
        return viewableRoleResourceIds;
    }

    private AuthzSubject getOverlord() {
        return this.authzSubjectManager.getOverlordPojo();
    }

    /**
     * Returns the subjects of the root role plus the overlord. The overlord is appended to the
     * collection returned by rolesHelper. Callers put the result into a HashSet, which absorbs any
     * repeat.
     */
    private Collection<AuthzSubject> getSuperUsers() throws PermissionException, NotFoundException {
        AuthzSubject overlord = getOverlord();
        Collection<AuthzSubject> roleSubjectsList = this.rolesHelper.getRoleSubjects(overlord,
            AuthzConstants.rootRoleId);
        // add overlord in the list of superUsers
        roleSubjectsList.add(overlord);
        return roleSubjectsList;
    }

    /**
     * Groups with roles lose members as isolated ones do, so every dynamic group of the owners and
     * of the roles' subjects is recalculated, cascading from the groups that change.
     */
    private void recalculateIsolatedDynamicGroups(Collection<Role> roles,
                                                  Collection<AuthzSubject> owners)
    throws PermissionException, NotFoundException {
        // Owners are copied into a HashSet so duplicates are dropped and the roles step can add
        // role subjects to the set. Null owners stay null. The LinkedHashSet keeps groups
        // collected from roles ahead of owners' groups.
        recalculateDynamicGroups(owners == null ? null : new HashSet<AuthzSubject>(owners), roles,
            new LinkedHashSet<ResourceGroup>(), new HashSet<ResourceGroup>());
    }

    /**
     * Visits the subjects of each role, then each owner. Only their isolated groups are
     * recomputed, with no further cascade. ignoredOwners holds subject ids and ignoredGroups holds
     * groups, so each is handled at most once.
     */
    private void recalculateIsolatedDynamicGroups(Collection<Role> roles,
                                                  Collection<AuthzSubject> owners,
                                                  Collection<Integer> ignoredOwners,
                                                  Collection<ResourceGroup> ignoredGroups)
    throws PermissionException, NotFoundException {
        if (roles != null) {
            for (Role role : roles) {
                // Role subjects are visited before the direct owners, so an owner who is also a
                // role subject is skipped in the second loop.
                recalculateIsolatedDynamicGroupsOfRoleUsers(role, ignoredOwners, ignoredGroups);
            }
        }
        if (owners != null) {
            for (AuthzSubject owner : owners) {
                // The id check stops a subject met through a role from being processed again here.
                if (!ignoredOwners.contains(owner.getId())) {
                    recalculateIsolatedDynamicGroupsOfSubject(owner, ignoredOwners, ignoredGroups);
                }
            }
        }
    }

    private void recalculateIsolatedDynamicGroupsOfRoleUsers(Role role,
                                                             Collection<Integer> ignoredOwners,
                                                             Collection<ResourceGroup> ignoredGroups)
    throws PermissionException, NotFoundException {
        boolean debug = log.isDebugEnabled();
        AuthzSubject overlord = getOverlord();
        // PAGE_ALL fetches every subject of the role in one page, so none are missed.
        PageList<AuthzSubjectValue> roleSubjects = this.roleManager.getSubjects(overlord,
            role.getId(), PageControl.PAGE_ALL);
        if (!roleSubjects.isEmpty() && debug) {
            log.debug("AffectedDynamicGroups: of role:" + role.getName());
            log.debug("AffectedDynamicGroups: role has " + roleSubjects.size() + " assinged subjects");
        }
        for (AuthzSubjectValue roleSubjectValue : roleSubjects) {
            // The paged values carry only ids, so each subject is loaded before its groups are
            // looked up.
            AuthzSubject roleSubject = authzSubjectManager.getSubjectById(roleSubjectValue.getId());
            if (!ignoredOwners.contains(roleSubject.getId())) {
                recalculateIsolatedDynamicGroupsOfSubject(roleSubject, ignoredOwners, ignoredGroups);
            }
        }
    }

    private void recalculateIsolatedDynamicGroupsOfSubject(AuthzSubject subject,
                                                           Collection<Integer> ignoredOwners,
                                                           Collection<ResourceGroup> ignoredGroups)
    throws PermissionException {
        boolean debug = log.isDebugEnabled();
        if (debug) {
            log.debug("AffectedDynamicGroups: " + subject.getName()
                        + " should be checked for possible changes");
        }
        // The subject is marked before its groups are recomputed, so later roles that share this
        // subject skip it.
        ignoredOwners.add(subject.getId());
        // Only groups without roles are recomputed here. Groups with roles are left to the
        // cascading paths.
        Collection<ResourceGroup> isolatedDynamicGroups = getIsolatedDynamicGroupsByOwnerId(subject);
        if (!isolatedDynamicGroups.isEmpty()) {
            if (debug) {
                log.debug("AffectedDynamicGroups: " + subject.getName() + " has "
                            + isolatedDynamicGroups.size() + " isolated dynamic groups");
            }
            for (ResourceGroup dynamicGroup : isolatedDynamicGroups) {
                if (!ignoredGroups.contains(dynamicGroup)) {
                    if (debug) {
                        log.debug("AffectedDynamicGroups: recalculate group: "
                                    + dynamicGroup.getName());
                    }
                    // Marked before updating, so a group owned through several paths is recomputed
                    // once per call tree.
                    ignoredGroups.add(dynamicGroup);
                    this.updateGroupMembership(dynamicGroup);
                }
            }
        }
    }

    /**
     * Recalculates the role's cascade with no starting owners. A LinkedHashSet keeps the role's
     * own groups first.
     */
    private void recalculateDynamicGroups(Role role) throws PermissionException, NotFoundException {
        recalculateDynamicGroups(null, Collections.singleton(role), new LinkedHashSet<ResourceGroup>(),
            new HashSet<ResourceGroup>());
    }

    @Override
    @Transactional(readOnly = false)
    public void recalculateDynamicGroups(Collection<AuthzSubject> owners)
    throws PermissionException, NotFoundException {
        // The owners collection is passed through unchanged. With no roles given, nothing is added
        // to it, so fixed-size collections such as singletons work here.
        recalculateDynamicGroups(owners, null, new HashSet<ResourceGroup>(),
            new HashSet<ResourceGroup>());
    }

    /**
     * Collects the dynamic groups affected by the input roles and the dynamic groups
     * owned by the input subjects, then recalculates every affected dynamic group.
     * 
     * @param owners
     * @param roles
     * @param inputDynamicGroupsToCheck
     * @param ignoredGroups
     * @throws PermissionException
     * @throws NotFoundException
     */
    private void recalculateDynamicGroups(Collection<AuthzSubject> owners, Collection<Role> roles, Collection<ResourceGroup> inputDynamicGroupsToCheck, Collection<ResourceGroup> ignoredGroups) throws PermissionException, NotFoundException {
        // Takes the starting groups, plus any groups already recomputed in ignoredGroups, from the
        // caller. Owners, roles and the queued set start empty for each call.
        boolean debug = log.isDebugEnabled();
        Collection<Integer> ignoredOwners = new HashSet<Integer>();
        Collection<Role> ignoredRoles = new HashSet<Role>();

        // Replaced with an empty list because the roles step adds role subjects into owners. The
        // loop below then gathers their groups too.
        if (null == owners) {
            owners = new ArrayList<AuthzSubject>();
        }

        // Collects every group queued at deeper cascade levels, so a group queued twice is
        // processed once.
        Collection<ResourceGroup> dynamicGroupsToCheck = new HashSet<ResourceGroup>();

        // collect the groups affected by the input roles; an ordered set recalculates them before
        // the owners' groups, which may view their members through the roles
        if (roles != null) {
        	
            // Subjects of the roles are added to owners here, and the groups of roles holding
            // modifyResourceGroup go into the input set. Roles skipped as already ignored add
            // nothing.
            inputDynamicGroupsToCheck.addAll(getAffectedGroupsFromGroupRoles(roles, owners, ignoredRoles, ignoredOwners, ignoredGroups));
            // Marks the input roles as handled, including roles that lacked modifyResourceGroup.
            // Deeper levels then never revisit them.
            ignoredRoles.addAll(roles);

        }
        if (owners != null) {
            // collect the dynamic groups owned by the input subjects
            for (AuthzSubject owner : owners) {
                // Each owner's groups are gathered once. The id is then recorded, so deeper levels
                // do not gather the same owner again.
                if (!ignoredOwners.contains(owner.getId())) {
                    inputDynamicGroupsToCheck.addAll(getDynamicGroupsByOwner(owner));
                    ignoredOwners.add(owner.getId());
                }
            }
        }

        // Cascades from level 0 only when some group was found. An empty input means nothing can
        // have changed.
        if (!inputDynamicGroupsToCheck.isEmpty()) {
            if (debug) {
                log.debug("AffectedDynamicGroups: inputDynamicGroupsToCheck: " + inputDynamicGroupsToCheck.size());
                for (ResourceGroup dynamicGroup: inputDynamicGroupsToCheck) {
                    log.debug("\t- " +dynamicGroup.getName());
                }
            }
            // iterate and recalculate affected dynamic groups
            this.recalculateAffectedDynamicGroups(inputDynamicGroupsToCheck, dynamicGroupsToCheck, ignoredRoles, ignoredOwners, ignoredGroups, 0);
        }
    }

    /**
     * Starts a cascade with fresh tracking sets and the group marked as the trigger. Permission
     * and not-found errors are logged and not thrown, so the calling event handler goes on.
     */
    private void recalculateGroup(ResourceGroup group) {
        boolean debug = log.isDebugEnabled();
        Collection<Role> ignoredRoles = new HashSet<Role>();
        Collection<Integer> ignoredOwners = new HashSet<Integer>();
        Collection<ResourceGroup> ignoredGroups = new HashSet<ResourceGroup>();
        Collection<ResourceGroup> dynamicGroupsToCheck = new HashSet<ResourceGroup>();
        if (debug) {
        	log.debug("recalculateGroup: group: "+ group.getName());
        }
        try {
            // Passing true makes the cascade go through the group's roles even when its members
            // did not change.
            recalculateAffectedDynamicGroups(group, true, dynamicGroupsToCheck, ignoredRoles, ignoredOwners, ignoredGroups, 0);            
        } catch (PermissionException e) {
            log.error(e, e);
        } catch (NotFoundException e) {
            log.error(e, e);
        }
    }

    /**
     * Handles one group in the cascade. It is skipped if already visited; a dynamic group has its
     * members recomputed, and a group with roles then passes the change on to its owner's and role
     * subjects' groups.
     */
    private void recalculateAffectedDynamicGroups(ResourceGroup group, boolean isTrigeringGroup, 
                                                  Collection<ResourceGroup> dynamicGroupsToCheck, 
                                                  Collection<Role> ignoredRoles,
                                                  Collection<Integer> ignoredOwners,
                                                  Collection<ResourceGroup> ignoredGroups, 
                                                  int recursionLevel) throws PermissionException, NotFoundException {

        boolean debug = log.isDebugEnabled();
        StopWatch watch = new StopWatch();
        
        // The visited check plus the mark below make every group run at most once per cascade,
        // which ends cycles between groups.
        if (ignoredGroups.contains(group)) {
        	return;
        }
        if (debug) {
        	log.debug("AffectedDynamicGroups: recalculate group: "+ group.getName());
        }
        ignoredGroups.add(group);
        
        // Groups of other types are not recomputed, but they still pass through to the roles step.
        // A change to such a group can change what its roles let subjects view.
        if (group.getGroupType() == APPDEF_TYPE_GROUP_DYNAMIC) {
            if (debug) {watch.markTimeBegin("updateGroupMembership");}
           boolean isUpToDate = this.updateGroupMembership( group );
           if (debug) {watch.markTimeEnd("updateGroupMembership");}
           // An unchanged group reached by cascade ends its branch. The triggering group goes on
           // regardless, because its event may have changed its roles even when its members stayed
           // the same.
           if (isUpToDate) {
        	   if (debug) {
        		   log.debug("AffectedDynamicGroups: group: "+ group.getName()+" was UpToDate.");
        	   }
               if (!isTrigeringGroup) {
            	   //no need to recalculate affected groups if the group wasn't changed
            	   return;
               }
           } else {
        	   if (debug) {
        		   log.debug("AffectedDynamicGroups: group: "+ group.getName()+" is now UpToDate.");
        	   }
           }
        } else {
        	if (debug) {
        		log.debug("AffectedDynamicGroups: calulating affect on dynamic groups trigered by statis group. group: "+ group.getName());
        	}
        }
        
        if (debug) {log.debug("recalculateAffectedDynamicGroups "+ recursionLevel + ": "+ watch);}
        

        // Only groups with roles reach other owners' groups. The recursion passes the same level
        // number, and the loop method adds one per level.
        if (!isGroupIsolated(group)) {
        	// the group has roles therefore it's affecting permissions
        	// thus we should recurse into permission changes,
            recalculateAffectedDynamicGroups(group.getResource().getOwner(), group.getRoles(), 
            		dynamicGroupsToCheck, ignoredRoles, ignoredOwners, ignoredGroups, recursionLevel);
        }
    }

	/**
	 * Gathers the next level of groups from one group's owner and roles, drops those already
	 * visited or queued, and recurses into the rest.
	 */
	private void recalculateAffectedDynamicGroups(AuthzSubject groupOwner,
			Collection<Role> groupRoles, 
            Collection<ResourceGroup> dynamicGroupsToCheck, 
            Collection<Role> ignoredRoles, 
            Collection<Integer> ignoredOwners, Collection<ResourceGroup> ignoredGroups, int recursionLevel) throws PermissionException, NotFoundException {
		boolean debug = log.isDebugEnabled();
		StopWatch watch = new StopWatch();
		
	    if (debug) {watch.markTimeBegin("collect owner and roles groups");}
	    
	    
	    // Insertion order keeps role groups ahead of owners' groups, so groups that other owners
	    // may view through roles are recomputed first.
	    Collection<ResourceGroup> levelDynamicGroupsToCheck = new LinkedHashSet<ResourceGroup>();
	    // Filled with the roles' subjects by the call below, then joined by the group's owner.
	    Collection<AuthzSubject> groupsOwners = new HashSet<AuthzSubject>();
	    // collect the groups affected by the group roles and the subjects of those roles
	    Collection<ResourceGroup> dynamicGroupsForRoles = getAffectedGroupsFromGroupRoles(groupRoles, groupsOwners, ignoredRoles, ignoredOwners, ignoredGroups);
	    
	    // collect the dynamic groups of all the owners
	    groupsOwners.add(groupOwner);
	    // Owners already handled in this cascade are dropped before their groups are fetched. For
	    // example, owners {u1,u2} with u1 ignored fetches groups for u2 only.
	    groupsOwners.removeAll(ignoredOwners);
	    Collection<ResourceGroup> dynamicGroupsForGroupsOwners = getDynamicGroupsByOwners(groupsOwners);
	    // Recorded after the fetch, so the same owners are skipped at every deeper level.
	    addToIgnoredOwners(groupsOwners, ignoredOwners);
	    
	    levelDynamicGroupsToCheck.addAll(dynamicGroupsForRoles);
	    levelDynamicGroupsToCheck.addAll(dynamicGroupsForGroupsOwners);
	    // Removes groups already recomputed and groups queued earlier. For example, if G1 is
	    // visited and G2 already queued, a level holding {G1,G2,G3} keeps only G3.
	    levelDynamicGroupsToCheck.removeAll(ignoredGroups);
	    levelDynamicGroupsToCheck.removeAll(dynamicGroupsToCheck);
	    
	    // Recorded before recursing, so sibling branches do not queue the same groups again.
	    dynamicGroupsToCheck.addAll(levelDynamicGroupsToCheck);

	    if (!levelDynamicGroupsToCheck.isEmpty()) {
		    if (debug) {
		    	log.debug("AffectedDynamicGroups: levelDynamicGroupsToCheck for groupOwner: "+ groupOwner.getName() + " and roles: "+ rolesHelper.getNamesStrFromCollection(groupRoles));
		    	log.debug("AffectedDynamicGroups: levelDynamicGroupsToCheck: "+ levelDynamicGroupsToCheck.size());
		    	for (ResourceGroup dynamicGroup: levelDynamicGroupsToCheck) {
		    		log.debug("\t- " +dynamicGroup.getName());
		    	}	
		        watch.markTimeEnd("collect owner and roles groups");
		        log.debug("recalculateAffectedDynamicGroups "+ recursionLevel + ": "+ watch);
		    }

		    // Recursion ends when a level yields no new groups. The group and owner sets only
		    // grow, so each level can only bring in groups not yet seen.
		    recalculateAffectedDynamicGroups(levelDynamicGroupsToCheck, dynamicGroupsToCheck, ignoredRoles, ignoredOwners, ignoredGroups, recursionLevel);
	    }
	}

	/**
	 * Collect groupsOwners and groups that can be affected by changed roles
	 * @param groupRoles
	 * @param groupsOwners - out param collecting affected owners. affected are members of the group roles. if null this isn't collected.
	 * @param ignoredRoles - in-out param collecting all processing roles so roles can be processed only once
	 * @param ignoredOwners
	 * @param ignoredGroups
     * 
	 * @return the dynamic groups of the roles that can modify their groups
	 * @throws PermissionException
	 * @throws NotFoundException
	 */
	private Collection<ResourceGroup> getAffectedGroupsFromGroupRoles(
			Collection<Role> groupRoles, Collection<AuthzSubject> groupsOwners,
			Collection<Role> ignoredRoles, Collection<Integer> ignoredOwners,
			Collection<ResourceGroup> ignoredGroups) throws PermissionException, NotFoundException {
	    // Every role is processed at most once per cascade, through ignoredRoles. Subjects of each
	    // new role are always added to groupsOwners when it is non-null. Only roles holding
	    // modifyResourceGroup contribute their own dynamic groups.
	    boolean debug = log.isDebugEnabled();
		AuthzSubject overlord = getOverlord();
		Collection<Role> rolesWithModifyOnGropus = new HashSet<Role>();
	    // Example: R1 holds modifyResourceGroup, R2 does not, neither is ignored. The subjects of
	    // both become owners, but only R1's dynamic groups are returned.
	    for (Role role : groupRoles) {
	    	// The role is marked before its subjects are read, so a role reached again from
	    	// another group at a deeper level is skipped.
	    	if (ignoredRoles.contains(role)) {
	    		continue;
	    	} else {
	    		ignoredRoles.add(role);
	    	}
	    	if (debug) {
	    		log.debug("AffectedDynamicGroups: of role:" + role.getName());
	    	}
	    	// get the role users
			Collection<AuthzSubject> roleSubjectsList = this.rolesHelper.getRoleSubjects(overlord, role.getId());
			// add the role users to groupsOwners
			if (null != groupsOwners) {
				groupsOwners.addAll(roleSubjectsList);
			}
			// if the role can affect dynamic groups add it to rolesWithModifyOnGropus
			if (!doesRoleAffectItsDynamicGroups(role)) {
				// Such a role still counted for its subjects above. It just cannot change its own
				// dynamic groups.
				continue;
	    	} else {
	    		rolesWithModifyOnGropus.add(role);
	    	}
	    }
	    // collect the dynamic groups of the affecting roles
	    if (!rolesWithModifyOnGropus.isEmpty()) {
	    	// All affecting roles are looked up in one DAO call, not one call per role.
	    	Collection<ResourceGroup> dynamicGroupsForRoles = getDynamicGroupsOfRoles(rolesWithModifyOnGropus);
	    	return dynamicGroupsForRoles;
	    }
	    // Callers only read or addAll from this result, so the empty set needs no copy.
	    return Collections.emptySet();
	}

	/**
	 * Iterate on the levelDynamicGroupsToCheck. recalculate every affected dynamic group
	 * @param levelDynamicGroupsToCheck
	 * @param knownDynamicGroupsToCheck - out param collecting all invetgated groups so groups can be processed only once
	 * @param ignoredRoles - in-out param collecting all processing roles so roles can be processed only once
	 * @param ignoredOwners - in-out param collecting all processing owners so owners can be processed only once
	 * @param ignoredGroups - in-out param collecting all processing groups so groups can be processed only once
	 * @param recursionLevel - represent the level of the recursion. 0 indicate base level. 1 first recursion level, 2, second level etc...
	 * 
	 */
	private void recalculateAffectedDynamicGroups(Collection<ResourceGroup> levelDynamicGroupsToCheck, 
            Collection<ResourceGroup> knownDynamicGroupsToCheck, 
            Collection<Role> ignoredRoles, 
            Collection<Integer> ignoredOwners, 
            Collection<ResourceGroup> ignoredGroups,
            int recursionLevel) {
    	// Runs the per-group step for each group of the level, one level deeper. The tracking sets
    	// are shared across the whole cascade.
    	boolean debug = log.isDebugEnabled();
	    StopWatch watch = new StopWatch();

	    if (debug) {watch.markTimeBegin("recalculateAffectedDynamicGroups loop");}

	    // Insertion order of the level set decides the order in which groups are recomputed.
	    for (ResourceGroup dynamicGroup : levelDynamicGroupsToCheck) {
	        try {
	            // Any exception for one group is logged, and the loop moves on to the rest of the
	            // level.
	            this.recalculateAffectedDynamicGroups(dynamicGroup, false, knownDynamicGroupsToCheck, ignoredRoles, ignoredOwners, ignoredGroups, recursionLevel + 1);
	        } catch (Exception e) {
	            log.error("recalculateAffectedDynamicGroups: failed to recalculate for group: "+ dynamicGroup.getName(), e);
	        }
	    }

	    if (debug) {watch.markTimeEnd("recalculateAffectedDynamicGroups loop"); log.debug("recalculateAffectedDynamicGroups(3-"+ recursionLevel+"): "+watch);}
	}

    @Override
    @Transactional(readOnly = true)
    public Collection<ResourceGroup> getDynamicGroupsByResource(Resource resource) {
        // Every group containing the resource is fetched, and only the dynamic ones are kept.
        Collection<ResourceGroup> allResourceGroups = this.resourceGroupManager.getGroups(resource);
        Collection<ResourceGroup> dynamicGroups = new HashSet<ResourceGroup>();
        for (ResourceGroup group : allResourceGroups) {
            if (isGroupDynamic(group)) {
                dynamicGroups.add(group);
            }
        }
        return dynamicGroups;
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<ResourceGroup> getDynamicGroupsByOwner(AuthzSubject owner) throws PermissionException {
	    boolean debug = log.isDebugEnabled();
	    StopWatch watch = new StopWatch();
	    if (debug) {watch.markTimeBegin("getResourceGroupsByOwnerId");}
        // Every group owned by the subject is fetched, and only the dynamic ones are kept. Timing
        // is measured only when debug logging is on.
        Collection<ResourceGroup> allResourceGroups = this.resourceGroupManager.getResourceGroupsByOwnerId(owner);
        Collection<ResourceGroup> dynamicGroups = new HashSet<ResourceGroup>();
        for (ResourceGroup group : allResourceGroups) {
            if (isGroupDynamic(group)) {
                dynamicGroups.add(group);
            }
        }
	    if (debug) {
		    watch.markTimeEnd("getResourceGroupsByOwnerId");
		    log.debug("getResourceGroupsByOwnerId: "+ watch);
	    }
        return dynamicGroups;
    }

    /**
     * Narrows the owner's dynamic groups to those without roles. These groups affect no one else's
     * view.
     */
    public Collection<ResourceGroup> getIsolatedDynamicGroupsByOwnerId(AuthzSubject owner) throws PermissionException {
        Collection<ResourceGroup> allDynamicGroups = getDynamicGroupsByOwner(owner);
        Collection<ResourceGroup> isolatedDynamicGroups = new HashSet<ResourceGroup>();
        for (ResourceGroup dynamicGroup : allDynamicGroups) {
            if (isGroupIsolated(dynamicGroup)) {
                isolatedDynamicGroups.add(dynamicGroup);
            }
        }
        return isolatedDynamicGroups;
    }

	/**
	 * Only roles decide isolation. A group whose roles collection is empty never passes a change
	 * on to other owners.
	 */
	public boolean isGroupIsolated(ResourceGroup group) {
		return group.getRoles().isEmpty();
	}

    @Override
    public boolean isGroupDynamic(ResourceGroup group) {
        return group.getGroupType() == APPDEF_TYPE_GROUP_DYNAMIC;
    }

	/**
	 * A role counts as affecting its dynamic groups only when it holds the modifyResourceGroup
	 * operation.
	 */
	private boolean doesRoleAffectItsDynamicGroups(Role role) {
		return rolesHelper.rolehasOp(role, "modifyResourceGroup");
	}

	private void addToIgnoredOwners(Collection<AuthzSubject> groupsOwners, Collection<Integer> ignoredOwners) {
		// Owners are reduced to ids because ignoredOwners holds subject ids, not subjects.
		Collection<Integer> groupsOwnersIds = new Transformer<AuthzSubject, Integer>() {
			@Override
			public Integer transform(AuthzSubject subj) {
				return subj.getId();
			}
		}.transformToSet(groupsOwners);
		ignoredOwners.addAll(groupsOwnersIds);
	}

	/**
     * @param dynamicGroup
	 * @return true if the group was allready up to date. false if it was updated
     */
    private boolean updateGroupMembership( ResourceGroup dynamicGroup) {
	    // Returns true when nothing changed. Example: current members {a,b,c} and criteria matches
	    // {b,c,d} give add {d} and remove {a}, so the result is false.
	    boolean debug = log.isDebugEnabled();
	    StopWatch watch = new StopWatch();
        try {
            // The current members are read before the criteria are evaluated, so the differences
            // below compare the stored state with the fresh matches.
            List<Resource> currentMembers = this.resourceGroupManager.getMembers(Collections.singletonList(dynamicGroup));

            AuthzSubject owner =dynamicGroup.getResource().getOwner();
            Collection<Role> roles = dynamicGroup.getRoles();
            GroupCriteria groupCriteria = dynamicGroup.getGroupCriteria();
            if (debug) {
            	watch.markTimeBegin("getCriteriaMatches");
            }
            // Matches are computed from the group's owner, roles and criteria. Any change to
            // those, or to what they can view, can change the result.
            Set<Resource> newMembers = this.groupCriteriaManager.getCriteriaMatches(owner, roles, groupCriteria, null);
            if (debug) {
            	watch.markTimeEnd("getCriteriaMatches");
            }
            Set<Resource> membersToAdd = new HashSet<Resource>( newMembers );
            List<Resource> membersToRemove = new ArrayList<Resource>( currentMembers );
            // Current members that no longer match are removed.
            membersToRemove.removeAll(newMembers);
            // Matches that are not yet members are added. Resources in both sets are left alone.
            membersToAdd.removeAll(currentMembers);
		    if (debug) {
		    	if (!membersToAdd.isEmpty() || !membersToRemove.isEmpty()) {
		    		log.debug("AffectedDynamicGroups: updateGroupMembership: current:"+currentMembers.size()+" added:"+membersToAdd.size()+" removed:"+ membersToRemove.size());
		    	}
	    	}
            // Adds and removes run as the overlord, so they do not depend on the permissions of
            // whoever triggered the recalculation.
            AuthzSubject overlord = getOverlord();
            if (!membersToAdd.isEmpty()) {
    		    if (debug) {watch.markTimeBegin("addResources");}
                this.resourceGroupManager.addResources(overlord, dynamicGroup, membersToAdd, true);
    		    if (debug) {watch.markTimeEnd("addResources");}
            }

            // After removal, policies are disconnected from the removed resources by id, so a
            // removed resource keeps no link to the group's policies.
            if (!membersToRemove.isEmpty()) {
    		    if (debug) {watch.markTimeBegin("removeResources");}
                this.resourceGroupManager.removeResources(overlord, dynamicGroup, membersToRemove, true);
                List<Integer> membersToRemoveIds = PersistedObjectHelper.getIdsFromCollection(membersToRemove);
                policyManager.disconnectPolicyFromResources(dynamicGroup, membersToRemoveIds);
    		    if (debug) {watch.markTimeEnd("removeResources");}
            }
            // True only when both difference sets are empty. The cascade uses this to stop at
            // groups that did not change.
            return (membersToAdd.isEmpty()  && membersToRemove.isEmpty());
        } catch (PermissionException e) {
            // Checked failures are rethrown unchecked. The cascade loop catches them per group,
            // while direct callers let them propagate.
            throw new SystemException(e);
        } catch (VetoException e) {
            throw new SystemException(e);
        } finally {
    	    // The finally block logs the timing even when a failure ends the update.
    	    if (debug) {log.debug("updateGroupMembership: group:"+ dynamicGroup.getName()+ "  "+ watch);}
	    }
    }

    /**
     * Recalculates dynamic groups containing the resource when the old owner lost sight of it.
     * Recalculates the new owner's groups when the new owner's roles alone would not show it.
     */
    private void handleResourceOwnerChangedZevent(ResourceOwnerChangedZevent event) throws PermissionException, VetoException, NotFoundException {
        boolean debug = log.isDebugEnabled();
        // Group resources are ignored, so an owner change on a group itself starts no
        // recalculation here.
        Resource resource = this.resourceManager.getResourceById(event.getResourceId());

        // check that the changed resource isn't a groupResource
        ResourceType theResourceType = resource.getResourceType();
        if ( theResourceType.getId().equals(AuthzConstants.authzGroup) ) {
            return;
        }

        // Check if the old owner can still view the changed resource.
        // if not, recalculate the dynamic groups that contain it
        AuthzSubject oldOwner = this.authzSubjectManager.getSubjectById(event.getOldOwnerID());
        
        // When the old owner can no longer view the resource, every dynamic group containing it is
        // recalculated, groups with roles as well, and a group with roles passes its change on.
        if (!permissionManager.findViewablePSSResources(oldOwner).contains(resource.getId())) {
            // Each containing group runs as its own trigger with fresh tracking sets, so a group
            // reached from two of them can be recomputed twice.
            Collection<ResourceGroup> oldOwnerGroups = getDynamicGroupsByResource(resource);
            if (oldOwnerGroups.size() > 0) {
            	if(debug) {log.debug(resource.getName() + " changed owner. recalculate dynamic groups of the old owner");}
                for (ResourceGroup dynamicGroup : oldOwnerGroups) {
                    this.recalculateGroup(dynamicGroup);
                }
            }
        }

        // Check if the new owner can view the changed resource by his roles.
        // if not, recalculate the dynamic groups of the new owner
        AuthzSubject newOwner = authzSubjectManager.getSubjectById(event.getNewOwnerID());

        // The viewable-resource check is limited to the resource's type and uses only the new
        // owner's roles. If those roles do not show the resource, ownership is the only new source
        // of sight, so the new owner's groups are recalculated.
        if (!permissionManager.findViewableResources(null, roleManager.getRoles(newOwner), Collections.singleton(theResourceType), new NoActionIntegerTransformer()).contains(resource.getId())) {
            recalculateDynamicGroups(Collections.singleton(newOwner));
        }
    }

    private void handleGroupRelatedZevent (GroupRelatedZevent zevent) {
    	// The group is loaded by the event's id and recalculated as the trigger of its own
    	// cascade.
    	ResourceGroup group = getDynamicGroupById(zevent.getGroupId());
    	boolean debug = log.isDebugEnabled();
    	if (debug) {
    		log.debug(zevent.getClass().getName()+" event. for group: "+group.getName());
    	}
    	this.recalculateGroup(group);
    }
    
    /**
     * Events flagged as during calculation are only logged. Other events recalculate the group as
     * a trigger.
     */
    private void handleGroupMembersAddedZevent(GroupMembersAddedZevent zevent) {
    	boolean debug = log.isDebugEnabled();
    	if (debug && zevent.isDuringCalculation()) {
    		log.debug("Ignoring group members added zevent. for group: "+zevent.getGroupId() + getIsDuringCalculationMessage(zevent.isDuringCalculation()));
    	}
		//get the group
		if (!zevent.isDuringCalculation()) {
			ResourceGroup group = getDynamicGroupById(zevent.getGroupId());
	    	if (debug) {log.debug("handling group members added zevent. for group: "+group.getName());}
	        this.recalculateGroup(group);
		}
    }
    
    /**
     * The groups of the group owner and of the group's role subjects are recalculated. These are
     * the ones whose matches can shrink when this group loses members.
     */
    private void handleGroupMembersRemovedZevent(GroupMembersRemovedZevent zevent) throws PermissionException, NotFoundException { 
    	boolean debug = log.isDebugEnabled();
    	if (debug && zevent.isDuringCalculation()) {
    		log.debug("Ignoring group members removed zevent. for group: "+zevent.getGroupId() + getIsDuringCalculationMessage(zevent.isDuringCalculation()));
    	}
		//get the group
    	if (!zevent.isDuringCalculation()) {
			// Loaded by id only. The event's group need not be dynamic for the owner and roles to
			// be recalculated.
			ResourceGroup group = getDynamicGroupById(zevent.getGroupId());
	    	if (debug) {log.debug("handling group members removed event. group: "+ group.getName());}
	    	AuthzSubject groupOwner = group.getResource().getOwner();
	        // The group's current roles and owner are passed on. Their subjects' groups are then
	        // recalculated through recalculateDynamicGroups.
	        recalculateIsolatedDynamicGroups(group.getRoles(), Collections.singleton(groupOwner));
    	}
    }
    
    /**
     * A new group needs only the trigger recalculation of itself and its roles.
     */
    private void handleDynamicGroupCreateZevent(DynamicGroupCreateZevent zevent) {
    	handleGroupRelatedZevent (zevent);
    }

    private void handleDynamicGroupUpdateZevent(DynamicGroupUpdateZevent zevent) throws PermissionException, NotFoundException { 
    	// First recalculates the group and cascades through its current roles.
    	handleGroupRelatedZevent (zevent);
    	// Then handles the roles the group had before the update. Subjects of a role the group
    	// lost may now see less.
    	Collection<Role> prevRoleIds = zevent.getPrevRoles();
    	if (null != prevRoleIds && !prevRoleIds.isEmpty()) {
        	// Each old role is reloaded by id, so the cascade works on current role objects rather
        	// than the ones stored in the event.
        	List<Role> prevRoles = new Transformer<Role, Role>() {
                @Override
                public Role transform(Role role) {
                    return roleManager.getRoleById(role.getId());
                }
            }.transform(prevRoleIds);
        	Collection<ResourceGroup> dynamicGroupsToCheck = new ArrayList<ResourceGroup>();
    		Collection<ResourceGroup> ignoredGroups = new ArrayList<ResourceGroup>();
            // Fresh tracking sets are used here. A group already recomputed by the first cascade
            // above can be recomputed again by this one.
            recalculateDynamicGroups(null, prevRoles, dynamicGroupsToCheck,ignoredGroups);
    	}
    }
    
    /**
     * The group no longer exists and cannot be cascaded from. The owner and former roles carried
     * by the event are used instead, and the owner and roles are reloaded by id.
     */
    private void handleDynamicGroupDeletedZevent(DynamicGroupDeletedZevent zevent) throws PermissionException, NotFoundException { 
    	boolean debug = log.isDebugEnabled();
    	// The owner is reloaded by id because the group the event came from no longer exists.
    	AuthzSubject groupOwner = authzSubjectManager.getSubjectById(zevent.getGroupOwner().getId());
    	Collection<Role> groupRoles = new Transformer<Role, Role>() {
            @Override
            public Role transform(Role role) {
                return roleManager.getRoleById(role.getId());
            }
        }.transform(zevent.getGroupRoles());
    	if (debug) {
    		log.debug("handling Dynamic group deleted event. ");
    	}
        // Recalculates through recalculateDynamicGroups, using the subjects of the former roles
        // and the owner.
        recalculateIsolatedDynamicGroups(groupRoles, Collections.singleton(groupOwner));
    }

    private void handleGroupAddedToRolesZevent(GroupAddedToRolesZevent zevent) {
    	if (log.isDebugEnabled()) {
    		log.debug("Ignoring group added to roles zevent. for group: "+zevent.getGroupId() + getIsDuringCalculationMessage(zevent.isDuringCalculation()));
    	}
    	// Handled as a trigger unless the event is flagged as during calculation.
    	if (!zevent.isDuringCalculation()){
    		handleGroupRelatedZevent (zevent);
    	}
    }
    
    private void handleGroupsAddedToRoleZevent(GroupsAddedToRoleZevent zevent) throws PermissionException, NotFoundException {
    	boolean debug = log.isDebugEnabled();
    	Role role = roleManager.getRoleById(zevent.getRoleId());
    	if (debug) {
    		log.debug("handling groups added to role zevent. role: "+ role.getName());
    	}
        // Cascades from the role: its subjects' groups, and its own dynamic groups when it holds
        // modifyResourceGroup.
        recalculateDynamicGroups(role);
    }
    
    /**
     * The owners of the removed groups, together with the role's subjects, may have lost
     * visibility. Their groups are recalculated.
     */
    private void handleGroupsRemovedFromRoleZevent(GroupsRemovedFromRoleZevent zevent) throws PermissionException, NotFoundException { 
    	boolean debug = log.isDebugEnabled();
    	Role role = roleManager.getRoleById(zevent.getRoleId());
    	if (debug) {
    		log.debug("handling group removed from roles zevent. role: "+ role.getName());
    	}
		// Owners of the removed groups are collected into a set, so several groups with one owner
		// count once.
		Collection<AuthzSubject> groupsOwners = new Transformer<ResourceGroup, AuthzSubject>() {
			@Override
			public AuthzSubject transform(ResourceGroup group) {
				return group.getResource().getOwner();
			}
		}.transformToSet(zevent.getGroups());
        // The role's subjects and the groups' owners are recalculated together.
        recalculateIsolatedDynamicGroups(Collections.singleton(role), groupsOwners);
    }
    
    private void handleGroupRemovedFromRolesZevent(GroupRemovedFromRolesZevent zevent) throws PermissionException, NotFoundException { 
    	boolean debug = log.isDebugEnabled();
    	if (debug && zevent.isDuringCalculation()) {
    		log.debug("Ignoring group removed from roles zevent. for group: "+zevent.getGroupId() + getIsDuringCalculationMessage(zevent.isDuringCalculation()));
    	}
		if (!zevent.isDuringCalculation()) {
			ResourceGroup group = getDynamicGroupById(zevent.getGroupId());
	    	if (debug) {log.debug("handling group removed from roles event. group: "+ group.getName());}
	
	    	AuthzSubject groupOwner = group.getResource().getOwner();
	
	    	// Uses the roles the event records as the group's old roles, each reloaded by id.
	    	List<Role> oldRoles = new Transformer<Role, Role>() {
	            @Override
	            public Role transform(Role role) {
	                return roleManager.getRoleById(role.getId());
	            }
	        }.transform(zevent.getGroupOldRoles());
	        recalculateIsolatedDynamicGroups(oldRoles, Collections.singleton(groupOwner));
		}
    }
    
    private void handleSubjectAddedToRolesZevent(SubjectAddedToRolesZevent zevent) throws PermissionException, NotFoundException { 
    	boolean debug = log.isDebugEnabled();
    	
    	// Reloaded by id, then its dynamic groups are recalculated, cascading through those that
    	// have roles.
    	AuthzSubject subject = authzSubjectManager.getSubjectById(zevent.getSubject().getId());
    	if (debug) {log.debug("handling subject added to roles zevent. subject: "+ subject.getName());}
        
        //recalculate
        recalculateDynamicGroups(Collections.singleton(subject));
    }
    
    /**
     * Losing roles can narrow what the subject views, so its dynamic groups are recalculated.
     */
    private void handleSubjectRemovedFromRolesZevent(SubjectRemovedFromRolesZevent zevent) throws PermissionException, NotFoundException { 
    	boolean debug = log.isDebugEnabled();
    	
    	// Reloaded by id. Only the subject itself is passed as owner, with no roles.
    	AuthzSubject subject = authzSubjectManager.getSubjectById(zevent.getSubject().getId());
    	if (debug) {log.debug("handling subject removed from roles zevent. subject: "+ subject.getName());}

        //recalculate
        recalculateIsolatedDynamicGroups(null, Collections.singleton(subject));
    }
    
    private void handleSubjectsAddedToRoleZevent(SubjectsAddedToRoleZevent zevent) throws PermissionException, NotFoundException {
    	boolean debug = log.isDebugEnabled();
        if (debug) {
        	log.debug("handling subjects added to role event. role: "+ zevent.getRoleName());
        }
        // The event's subjects are reloaded in one call by their ids before recalculation.
        Collection<AuthzSubject> subjects = transformIdsToSubjects(zevent.getSubjects());

        //recalculate
        recalculateDynamicGroups(subjects);
    }
    
    private void handleSubjectsRemovedFromRoleZevent(SubjectsRemovedFromRoleZevent zevent) throws PermissionException, NotFoundException { 
    	boolean debug = log.isDebugEnabled();
    	if (debug) {
    		log.debug("handling subjects removed from role event. role: "+ zevent.getRoleName());
    	}
    	// Unlike the added case, the event's subjects are used as carried, without reloading.
    	Collection<AuthzSubject> subjects = zevent.getSubjects();
        //recalculate
        recalculateIsolatedDynamicGroups(null, subjects);
    }

    /**
     * Only a rename triggers work. It recomputes the dynamic groups that already hold the
     * resource, then recalculates groups that might now match by the new name.
     */
    private void handleResourceContentChangedZevent(ResourceContentChangedZevent zevent) throws PermissionException, VetoException, NotFoundException {
        boolean debug = log.isDebugEnabled();
        String changedResourceName = zevent.getResourceName();
        String oldName = zevent.getOldName();
        //check that resource name was changed
        if (changedResourceName == null || oldName == null || changedResourceName.equals(oldName)) {
            // A null name on either side, or an unchanged name, ends handling here.
            return;
        }
        
        Integer resourceId = zevent.getResourceID();
        Resource resource = this.resourceManager.getResourceById(resourceId);

        if (debug) {
        	log.debug("handling resource renamed event.");
        	log.debug(changedResourceName + " was renamed from (" + oldName +"). recalculate current dynamic groups");
        }
        // recalulate current dynamicGroups where resource is member.
        Collection<ResourceGroup> ignoredGroups = new HashSet<ResourceGroup>();
        
        // Example: the resource sits in G1 (with roles) and G2 (without). G1 is recomputed, then
        // G2. Both end up in ignoredGroups, so the final cascade skips them.
        Collection<ResourceGroup> currentDynamicGroups = getDynamicGroupsByResource(resource);
        if (currentDynamicGroups.size()>0) {
        	// recalculate the non isolated groups first
        	Collection<ResourceGroup> nonIsolatedGroups = getNonIsolatedGroups(currentDynamicGroups);
        	// Groups with roles go first, since their members can change what others view.
        	for (ResourceGroup dynamicGroup : nonIsolatedGroups) {
                if (!ignoredGroups.contains(dynamicGroup)) {
                	if (debug) {
                		log.debug("AffectedDynamicGroups: recalculate group: "+ dynamicGroup.getName());
                	}
                	ignoredGroups.add(dynamicGroup);
    	            this.updateGroupMembership(dynamicGroup);
    	        }
        	}

        	// The groups with roles were just handled, so only the isolated ones remain for the
        	// second loop.
        	currentDynamicGroups.removeAll(nonIsolatedGroups);
			for (ResourceGroup dynamicGroup : currentDynamicGroups) {
				// recalculate the remaining isolated groups
                if (!ignoredGroups.contains(dynamicGroup)) {
                	if (debug) {
                		log.debug("AffectedDynamicGroups: recalculate group: "+ dynamicGroup.getName());
                	}
                	ignoredGroups.add(dynamicGroup);
    	            this.updateGroupMembership(dynamicGroup);
    	        }
            }
        }
        
        // recalculate all dynamicGroups that can include this resource (by updating the name)
        Collection<ResourceGroup> allResourceGroups = this.resourceGroupManager.getGroups(resource);
        // Groups of any type that hold the resource and have roles become starting points. The
        // per-group step recomputes only the dynamic ones but cascades through all of them.
        Collection<ResourceGroup> groupsToCheck = getNonIsolatedGroups(allResourceGroups);
        Collection<AuthzSubject> groupsOwners = new HashSet<AuthzSubject>();

        // The resource owner and the super users are treated as possible viewers whose groups
        // might now match the new name.
        groupsOwners.add(resource.getOwner());
        groupsOwners.addAll(getSuperUsers());

        // Passing ignoredGroups keeps the groups recomputed above from being done again in this
        // cascade.
        this.recalculateDynamicGroups(groupsOwners, null, groupsToCheck, ignoredGroups);
    }

	/**
	 * Keeps groups with at least one role. The result is a new HashSet, so the input is not
	 * changed.
	 */
	private Collection<ResourceGroup> getNonIsolatedGroups(Collection<ResourceGroup> inptuGroupsList) {
		Collection<ResourceGroup> nonIsolatedGroups = new HashSet<ResourceGroup>();
		for (ResourceGroup group : inptuGroupsList) {
			if (!isGroupIsolated(group)) {
				nonIsolatedGroups.add(group);
			}
		}
		return nonIsolatedGroups;
	}
    
    private void handleResourceCreatedZevent(ResourceCreatedZevent zevent) throws PermissionException, VetoException, NotFoundException, SchedulerException {
    	boolean debug = log.isDebugEnabled();
    	AppdefEntityID aeid = zevent.getAppdefEntityID();
        // The resource is found from the event's appdef id.
        Resource resource = this.resourceManager.findResource(aeid);

        if (debug) {
            log.debug(resource.getName() + " was created. recalculate owner dynamic groups");
        }
        // The resource owner and every super user may now see the new resource, so their groups
        // are candidates.
        Collection<AuthzSubject> groupsOwners = new HashSet<AuthzSubject>();
        groupsOwners.add(resource.getOwner());
        groupsOwners.addAll(getSuperUsers());
        List<Integer> groupsOwnerIds = PersistedObjectHelper.getIdsFromCollection(groupsOwners);
        // Owner ids are handed to the timed recalculator instead of recalculating here. This
        // handler therefore changes no group members directly.
        recalculator.addOwners(groupsOwnerIds);
    }
    
    private void handleSubjectDeletedZevent(SubjectDeletedZevent zevent) throws PermissionException, NotFoundException {
    	boolean debug = log.isDebugEnabled();
        if (debug) {
        	log.debug("handling subjects deleted event. subject: "+ zevent.getSubject().getName());
        }

        // remove the dynamic groups of the deleted subject
        Collection<ResourceGroup> resourceGroups = zevent.getGroups();
        Collection<Role> groupsRoles = new HashSet<Role>();
        AuthzSubject overlord = getOverlord();
        for (ResourceGroup aGroup : resourceGroups) {
            // Each group is reloaded by id, and only groups that are still dynamic are removed.
            ResourceGroup group = getDynamicGroupById(aGroup.getId());
            if (isGroupDynamic(group)) {
                // Removal runs as the overlord and enqueues a deleted event per group. That event
                // later cascades through the group's former roles and owner.
                groupsRoles.addAll(removeDynamicGroup(overlord, group.getId(), false));
            }
        }
    }

    private void handleRoleDeletedZevent(RoleDeletedZevent zevent) throws NotFoundException, PermissionException {
	    boolean debug = log.isDebugEnabled();
	    if (debug) {
	    	log.debug("handling role deleted event. role: "+ zevent.getRoleName());
	    }
	   	// The event's groups are reloaded by id. Those still dynamic are kept for the cascade, with
	   	// or without other roles: each has lost what the role let it view.
	   	List<ResourceGroup> roleIsolatedDynamicGroups = new Transformer<ResourceGroup, ResourceGroup>() {
            // A group that is not dynamic maps to null, and those nulls are removed below.
            @Override
            public ResourceGroup transform(ResourceGroup group) {
                ResourceGroup resourceGroup = getDynamicGroupById(group.getId());
                if (isGroupDynamic(resourceGroup)) {
                	return resourceGroup;
                }
                return null;
            }
        }.transform(zevent.getGroups());
	   	// Removes every null entry in one call, leaving only the reloaded dynamic groups.
	   	roleIsolatedDynamicGroups.removeAll(Collections.singleton(null));
	   	if (!roleIsolatedDynamicGroups.isEmpty()) {
	    	Collection<ResourceGroup> dynamicGroupsToCheck = new ArrayList<ResourceGroup>();
	    	Collection<Role> ignoredRoles = new ArrayList<Role>();
	        Collection<Integer> ignoredOwners = new ArrayList<Integer>();
		    Collection<ResourceGroup> ignoredGroups = new ArrayList<ResourceGroup>() ;
            // The groups start a level-0 cascade with fresh tracking lists. Each group is
            // recomputed, and those with roles pass the change on.
            recalculateAffectedDynamicGroups(roleIsolatedDynamicGroups, dynamicGroupsToCheck, ignoredRoles, ignoredOwners, ignoredGroups, 0);
	    }

		// The former subjects of the role may have lost visibility, so their groups are
		// recalculated.
		Collection<AuthzSubject> subjectsIdsInRole = zevent.getSubjectsInRole();
		// The former subjects are reloaded by id before their groups are recalculated.
		Collection<AuthzSubject> subjectsInRole = transformIdsToSubjects(subjectsIdsInRole);
		//recalculate
	    recalculateIsolatedDynamicGroups(null, subjectsInRole);
    }

	private Collection<AuthzSubject> transformIdsToSubjects(Collection<AuthzSubject> subjectsIdsInRole) throws PermissionException {
		List<Integer> subjectIdsList = new Transformer<AuthzSubject, Integer>() {
			@Override
			public Integer transform(AuthzSubject subject) {
				return subject.getId();
			}
		}.transform(subjectsIdsInRole);
		// Ids are turned into an array because the subject lookup takes an array. An empty input
		// passes an empty array.
		Integer[] subjectIds = subjectIdsList.toArray(new Integer[0]);
		// Loaded as the overlord, so the lookup does not depend on any caller's permissions.
		Collection<AuthzSubject> subjectsInRole = this.authzSubjectManager.getSubjectsById(getOverlord(), subjectIds);
		return subjectsInRole;
	}

	private Collection<ResourceGroup> getDynamicGroupsOfRoles(Collection<Role> roles) throws PermissionException, NotFoundException {
		// Dynamic groups tied to any of the roles, fetched in one query.
		return resourceGroupDAO.findByRolesAndGroupTypeAndSystem(roles, APPDEF_TYPE_GROUP_DYNAMIC, false);
	}

    /**
     * add to invalid dynamicGroups: roles that have or had modifyPermission.
     * A role that had every relevant operation can still have lost some, so no change is skipped.
     * @throws PermissionException
     * @throws NotFoundException
     */
    private void handleRolePermissionsChangedZevent(RolePermissionsChangedZevent zevent) throws NotFoundException, PermissionException {
    	boolean debug = log.isDebugEnabled();
        
        // The role is reloaded by id so the cascade sees its current operations.
        Role role = this.roleManager.getRoleById(zevent.getRoleId());
        // The role's subjects may see more or less now, so their dynamic groups are recalculated
        // whatever the role holds; its own dynamic groups join when it holds or held modifyResourceGroup.
        if (debug) {
            log.debug("handling role permissions changed zevent. role: "+ role.getName());
        }
        Collection<ResourceGroup> roleGroups = new LinkedHashSet<ResourceGroup>();
        // Checks the operations the event reports in getOrgOperations. If they included
        // modifyResourceGroup, the role's dynamic groups are queued even when the role no longer
        // holds it.
        if (rolesHelper.collectionContainOperation(zevent.getOrgOperations(), "modifyResourceGroup")) {
            roleGroups.addAll(getDynamicGroupsOfRoles(Collections.singleton(role)));
        }
        // The roles step also adds the role's groups when it holds the operation now. Example: a
        // role that held it and lost it is covered by the check above, and one that just gained it
        // is covered here.
        recalculateDynamicGroups(null, Collections.singleton(role), roleGroups, new HashSet<ResourceGroup>());
    }

    @Transactional(readOnly = false)
    public void processEvents(final List<Zevent> list) {
        // A set flag drops the batch before any event is handled or timed.
        if (doNotProcessEvents.get()) {
            return;
        }
        for (Zevent zevent : list) {
            StopWatch watch = new StopWatch();
            // Checked failures are logged inside processZEvent. An unchecked exception from a
            // handler leaves this loop, so the rest of the batch is not handled.
            processZEvent(zevent);
            // The stat gets one sample per event, not one per batch.
            this.concurrentStatsCollector.addStat(watch.getElapsed(), DYNAMIC_GROUP_PROCESS_EVENTS_TIME);
        }
    }

    /**
     * Dispatches by the first matching instanceof test. An event of a type not listed is only
     * logged and timed.
     */
    private void processZEvent(Zevent zevent) {
        boolean debug = log.isDebugEnabled();
        StopWatch watch = new StopWatch();
        try {
            if (debug) {
            	log.debug("processZEvent::handling "+ zevent.getClass().getName());
            	watch.markTimeBegin(zevent.getClass().getName());
            }
            if (zevent instanceof SubjectAddedToRolesZevent) {
                handleSubjectAddedToRolesZevent((SubjectAddedToRolesZevent) zevent);
            } else if (zevent instanceof SubjectRemovedFromRolesZevent) {
                handleSubjectRemovedFromRolesZevent((SubjectRemovedFromRolesZevent) zevent);
            } else if (zevent instanceof SubjectDeletedZevent) {
                handleSubjectDeletedZevent((SubjectDeletedZevent) zevent);
            } else if (zevent instanceof ResourceContentChangedZevent) {
                handleResourceContentChangedZevent((ResourceContentChangedZevent) zevent);
            } else if (zevent instanceof ResourceOwnerChangedZevent) {
                handleResourceOwnerChangedZevent((ResourceOwnerChangedZevent) zevent);
            } else if (zevent instanceof SubjectsAddedToRoleZevent) {
                handleSubjectsAddedToRoleZevent((SubjectsAddedToRoleZevent) zevent);
            } else if (zevent instanceof SubjectsRemovedFromRoleZevent) {
                handleSubjectsRemovedFromRoleZevent((SubjectsRemovedFromRoleZevent) zevent);
            } else if (zevent instanceof GroupsAddedToRoleZevent) {
                handleGroupsAddedToRoleZevent((GroupsAddedToRoleZevent) zevent);
            } else if (zevent instanceof GroupMembersAddedZevent) {
            	handleGroupMembersAddedZevent((GroupMembersAddedZevent) zevent);
            } else if (zevent instanceof GroupMembersRemovedZevent) {
            	handleGroupMembersRemovedZevent((GroupMembersRemovedZevent) zevent);
            } else if (zevent instanceof ResourceCreatedZevent) {
                handleResourceCreatedZevent((ResourceCreatedZevent) zevent);
            } else if (zevent instanceof GroupAddedToRolesZevent) {
                handleGroupAddedToRolesZevent((GroupAddedToRolesZevent) zevent);
            } else if (zevent instanceof GroupsRemovedFromRoleZevent) {
            	handleGroupsRemovedFromRoleZevent((GroupsRemovedFromRoleZevent) zevent);
            } else if (zevent instanceof GroupRemovedFromRolesZevent) {
            	handleGroupRemovedFromRolesZevent((GroupRemovedFromRolesZevent) zevent);
            } else if (zevent instanceof RoleDeletedZevent) {
                handleRoleDeletedZevent((RoleDeletedZevent) zevent);
            } else if (zevent instanceof RolePermissionsChangedZevent) {
                handleRolePermissionsChangedZevent((RolePermissionsChangedZevent) zevent);
            }  else if (zevent instanceof DynamicGroupCreateZevent) {
            	handleDynamicGroupCreateZevent((DynamicGroupCreateZevent) zevent);
            }  else if (zevent instanceof DynamicGroupUpdateZevent) {
            	handleDynamicGroupUpdateZevent((DynamicGroupUpdateZevent) zevent);
            }  else if (zevent instanceof DynamicGroupDeletedZevent) {
            	handleDynamicGroupDeletedZevent((DynamicGroupDeletedZevent) zevent);
            }
            if (debug) {
            	watch.markTimeEnd(zevent.getClass().getName());
            	log.debug("processZEvent: "+ watch);
            }
        } catch (PermissionException e) {
            log.error(e.getMessage(), e);
        } catch (NotFoundException e) {
            log.error(e.getMessage(), e);
        } catch (VetoException e) {
            log.error(e.getMessage(), e);
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
        }
    }
}
