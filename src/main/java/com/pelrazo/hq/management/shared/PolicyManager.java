/*
 * Declares the management policy operations and, as a ZeventListener<Zevent>, receives zevents;
 * several methods take an AuthzSubject, and of those only the ones that change policies or check
 * rights declare PermissionException, while the getReadable lookups take the subject without
 * declaring it.
 */
package com.pelrazo.hq.management.shared;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.GroupCreationException;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.bizapp.shared.AllConfigResponses;
import org.hyperic.hq.common.DuplicateObjectException;
import org.hyperic.hq.events.AlertDefinitionCreateException;
import org.hyperic.hq.events.shared.AlertDefinitionValue;
import org.hyperic.hq.management.shared.ManagementPolicy;
import org.hyperic.hq.management.shared.MeasurementInstruction;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventListener;
import org.hyperic.util.config.ConfigResponse;

/**
 * Management policies: a policy holds config and measurement instructions for one prototype and
 * is applied to the resources of that prototype in the dynamic groups bound to it.
 */
public interface PolicyManager extends ZeventListener<Zevent> {

    void subscribe();

    /**
     * Takes the affected resources by id, not as Resource objects, together with the dynamic
     * group.
     */
    void disconnectPolicyFromResources(ResourceGroup dynamicGroup, List<Integer> resourceIds);

    void addGroupToPolicy(ManagementPolicy policy, ResourceGroup dynamicGroup);

    void removeRole(AuthzSubject subj, ManagementPolicy policy, Role role) throws PermissionException;

    void addRole(AuthzSubject subj, ManagementPolicy policy, Role role) throws PermissionException;

    /**
     * Combines the prototype with an alert definition value, three separate config responses for
     * measurement, product and control settings, measurement instructions and allowed roles, and
     * declares five checked exceptions.
     */
    ManagementPolicy createPolicy(AuthzSubject subj, String name, String description, Resource proto,
                                  AlertDefinitionValue adv, ConfigResponse measurementConfig,
                                  ConfigResponse productConfig, ConfigResponse controlConfig,
                                  Collection<MeasurementInstruction> measurementInstructions,
                                  Collection<Role> allowedRoles)
        throws PermissionException, GroupCreationException, DuplicateObjectException, PluginException,
        AlertDefinitionCreateException;

    ManagementPolicy getPolicyByName(String name);

    void deletePolicy(AuthzSubject subj, ManagementPolicy policy) throws PermissionException;

    void removeAllPoliciesFromGroup(ResourceGroup dynamicGroup);

    void removePolicyFromGroup(ResourceGroup dynamicGroup, ManagementPolicy policy);

    ManagementPolicy getPolicyById(int policyId);

    /**
     * The Readable variant takes the subject, while getPoliciesByGroupId does not.
     */
    List<ManagementPolicy> getReadablePoliciesByGroupId(AuthzSubject subj, int groupId);

    List<ManagementPolicy> getPoliciesByGroupId(int groupId);

    /**
     * Pairs a policy with one entity id to produce an AllConfigResponses.
     */
    AllConfigResponses getAllConfigResponsesObj(ManagementPolicy policy, AppdefEntityID aeid);

    Collection<ManagementPolicy> getPolicies();

    /**
     * Takes only the subject, no policy, so the check cannot depend on a particular policy.
     */
    void checkCanModify(AuthzSubject subj) throws PermissionException;

    ManagementPolicy getReadablePolicyById(AuthzSubject subj, int policyId);

    Set<ManagementPolicy> getReadablePolicyResources(AuthzSubject subj);

    /**
     * Takes the same inputs as createPolicy plus the policy, but declares only PluginException,
     * DuplicateObjectException and PermissionException.
     */
    ManagementPolicy updatePolicy(AuthzSubject subj, ManagementPolicy policy, String name,
                                  String description, Resource proto, AlertDefinitionValue adv,
                                  ConfigResponse measurementConfig, ConfigResponse productConfig,
                                  ConfigResponse controlConfig,
                                  Collection<MeasurementInstruction> measurementInstructions,
                                  Collection<Role> allowedRoles)
        throws PluginException, DuplicateObjectException, PermissionException;

    /**
     * Returns resource ids, not Resource objects.
     */
    List<Integer> getPolicyResources(ManagementPolicy policy);

    Collection<Role> getRoles(ManagementPolicy managementPolicy);

    void setManualConfigOnResource(Integer resourceId);

    /**
     * Takes a resource id and returns the result as a String.
     */
    String getEffectivePolicy(Integer resourceId);
}
