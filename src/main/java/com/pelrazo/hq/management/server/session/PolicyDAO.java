/*
 * Spring repository for ManagementPolicy that also queries PolicyMember links with HQL on the
 * current session; lookups by name or by group and policy pair return one row or null, and the
 * list lookups come back ordered by link id.
 */
package com.pelrazo.hq.management.server.session;

import java.util.Collection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.dao.HibernateDAO;
import org.hyperic.hq.management.shared.ManagementPolicy;
import org.hyperic.hq.management.shared.PolicyMember;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Management policies, and their links to groups (a PolicyMember joins the policy's resource to a group).
 */
@Repository
public class PolicyDAO extends HibernateDAO<ManagementPolicy> {

    @Autowired
    public PolicyDAO(SessionFactory f) {
        super(ManagementPolicy.class, f);
    }

    /**
     * setMaxResults(1) with uniqueResult yields null when no policy has the name and, with no
     * ordering, an arbitrary one of several when names repeat, instead of throwing.
     */
    public ManagementPolicy getPolicyByName(String name) {
        return getSession().createQuery("from ManagementPolicy p where p.name = :name", ManagementPolicy.class)
            .setParameter("name", name).setMaxResults(1).uniqueResult();
    }

    public Collection<PolicyMember> getPoliciesByGroupId(int groupId) {
        return getSession().createQuery("from PolicyMember m where m.resourceGroup.id = :gid order by m.id",
                                        PolicyMember.class).setParameter("gid", groupId).list();
    }

    /**
     * Links are matched on policy.getResource(), not on the policy entity, because a link's
     * resource field holds the policy's resource, as in getPolicyMember below.
     */
    public List<PolicyMember> getGroupsByPolicy(ManagementPolicy policy) {
        return getSession().createQuery("from PolicyMember m where m.resource = :r order by m.id", PolicyMember.class)
            .setParameter("r", policy.getResource()).list();
    }

    public PolicyMember getPolicyMember(ResourceGroup group, ManagementPolicy policy) {
        return getSession()
            .createQuery("from PolicyMember m where m.resourceGroup = :g and m.resource = :r", PolicyMember.class)
            .setParameter("g", group).setParameter("r", policy.getResource()).setMaxResults(1).uniqueResult();
    }
}
