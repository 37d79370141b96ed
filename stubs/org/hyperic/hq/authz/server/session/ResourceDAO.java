// Stand-in for the host's ResourceDAO: finders over EAM_RESOURCE, with the authz-restricted ones.
package org.hyperic.hq.authz.server.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.PermissionManagerFactory;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ResourceDAO extends HibernateDAO<Resource> {

    /** Owner, or a role of the subject mapped to a group holding r with a view operation of r's type. */
    private static final String VIEWABLE = " and (r.owner.id = :subj or exists (select m from GroupMember m "
        + "join m.group g join g.roles rl join rl.subjects s join rl.operations o where m.resource = r "
        + "and s.id = :subj and o.resourceType = r.resourceType and o.name like 'view%'))";

    @Autowired
    public ResourceDAO(SessionFactory f) {
        super(Resource.class, f);
    }

    public Resource findByInstanceId(ResourceType type, Integer instanceId) {
        return getSession()
            .createQuery("from Resource r where r.resourceType = :type and r.instanceId = :id", Resource.class)
            .setParameter("type", type).setParameter("id", instanceId).setMaxResults(1).uniqueResult();
    }

    /** The resources[i] on which the subject may perform operations[i]. */
    public Collection<Resource> findScopeByOperationBatch(AuthzSubject subject, Resource[] resources,
                                                          Operation[] operations) {
        boolean superUser = PermissionManagerFactory.getInstance().isSuperUser(subject);
        List<Resource> rtn = new ArrayList<>();
        for (int i = 0; i < resources.length; i++) {
            Resource r = resources[i];
            if (r == null) {
                continue;
            }
            boolean ok = superUser || (r.getOwner() != null && subject.getId().equals(r.getOwner().getId()))
                || getSession().createQuery("select count(m) from GroupMember m join m.group g join g.roles rl "
                    + "join rl.subjects s join rl.operations o where m.resource = :r and s.id = :subj and o = :op",
                    Long.class).setParameter("r", r).setParameter("subj", subject.getId())
                    .setParameter("op", operations[i]).uniqueResult() > 0;
            if (ok) {
                rtn.add(r);
            }
        }
        return rtn;
    }

    /** Members of the group with the given system flag that the subject may view, by name. */
    public Collection<Resource> findInGroupAuthz_orderName(Integer subjectId, Integer groupId, Boolean fsystem) {
        return viewable("select r from GroupMember gm join gm.resource r where gm.group.id = :group "
                        + "and r.system = :fsystem", subjectId, fsystem).setParameter("group", groupId).list();
    }

    /** Services with the given system flag that the subject may view, by name. */
    public Collection<Resource> findViewableSvcRes_orderName(Integer subjectId, Boolean fsystem) {
        return viewable("select r from Resource r where r.resourceType.id = :type and r.system = :fsystem",
                        subjectId, fsystem).setParameter("type", AuthzConstants.authzService).list();
    }

    private org.hibernate.query.Query<Resource> viewable(String hql, Integer subjectId, Boolean fsystem) {
        AuthzSubject subject = getSession().get(AuthzSubject.class, subjectId);
        boolean superUser = PermissionManagerFactory.getInstance().isSuperUser(subject);
        org.hibernate.query.Query<Resource> q = getSession()
            .createQuery(hql + (superUser ? "" : VIEWABLE) + " order by r.sortName", Resource.class)
            .setParameter("fsystem", fsystem);
        return superUser ? q : q.setParameter("subj", subjectId);
    }
}
