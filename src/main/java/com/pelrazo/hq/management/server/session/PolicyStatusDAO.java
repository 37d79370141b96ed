/*
 * Spring repository for PolicyStatus rows, each tying a policy to the resource held in
 * policyGroupMember; finders filter by policy, by resource id and by config status, all ordered by
 * status id, and removePolicyStatuses deletes one policy's rows for a set of resources by reusing
 * getPolicyStatuses.
 */
package com.pelrazo.hq.management.server.session;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.hyperic.hq.management.shared.ManagementPolicy;
import org.hyperic.hq.management.shared.PolicyStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The status of each policy on each resource it applies to.
 */
@Repository
public class PolicyStatusDAO extends HibernateDAO<PolicyStatus> {

    @Autowired
    public PolicyStatusDAO(SessionFactory f) {
        super(PolicyStatus.class, f);
    }

    /**
     * An empty id list returns at once, since an IN clause with no values is rejected by many
     * databases; the ids are compared to policyGroupMember.id.
     */
    public List<PolicyStatus> getPolicyStatuses(Collection<Integer> resourceIds) {
        if (resourceIds.isEmpty()) {
            return Collections.emptyList();
        }
        return getSession().createQuery("from PolicyStatus s where s.policyGroupMember.id in (:ids) order by s.id",
                                        PolicyStatus.class).setParameterList("ids", resourceIds).list();
    }

    /**
     * Same empty guard as getPolicyStatuses, here for the IN list of policies.
     */
    public Collection<PolicyStatus> getPolicyStatus(Collection<ManagementPolicy> policies) {
        if (policies.isEmpty()) {
            return Collections.emptyList();
        }
        return getSession().createQuery("from PolicyStatus s where s.policy in (:ps) order by s.id", PolicyStatus.class)
            .setParameterList("ps", policies).list();
    }

    public Collection<PolicyStatus> getPolicyStatusByPolicyIdAndResourceId(Integer policyId, Integer resourceId) {
        return getSession().createQuery("from PolicyStatus s where s.policy.id = :pid and s.policyGroupMember.id = :rid"
                                        + " order by s.id", PolicyStatus.class)
            .setParameter("pid", policyId).setParameter("rid", resourceId).list();
    }

    public Collection<PolicyStatus> getPolicyStatusByResourceIdAndConfigStatus(Integer resourceId, int configStatus) {
        return getSession().createQuery("from PolicyStatus s where s.policyGroupMember.id = :rid"
                                        + " and s.configStatus = :cs order by s.id", PolicyStatus.class)
            .setParameter("rid", resourceId).setParameter("cs", configStatus).list();
    }

    /**
     * Loads the statuses of these resources for every policy, keeps those whose policy id equals
     * policyId and removes them one by one; for example ids [4, 9] with policyId 2 removes only
     * the policy-2 rows of resources 4 and 9, and an empty id list removes nothing.
     */
    public void removePolicyStatuses(Integer policyId, Collection<Integer> resourceIds) {
        for (PolicyStatus s : getPolicyStatuses(resourceIds)) {
            if (s.getPolicy().getId().equals(policyId)) {
                remove(s);
            }
        }
    }
}
