// Stand-in for the host's AuthzSubjectManager: looks up subjects (EAM_SUBJECT).
package org.hyperic.hq.authz.shared;

import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AuthzSubjectManager {

    @Autowired
    private SessionFactory sessionFactory;

    public AuthzSubject getSubjectById(Integer id) {
        return id == null ? null : sessionFactory.getCurrentSession().get(AuthzSubject.class, id);
    }

    public AuthzSubject findSubjectById(Integer id) {
        return getSubjectById(id);
    }

    public AuthzSubject findSubjectByName(String name) {
        return sessionFactory.getCurrentSession().createQuery("from AuthzSubject s where s.name = :name",
            AuthzSubject.class).setParameter("name", name).setMaxResults(1).uniqueResult();
    }

    public AuthzSubject getOverlordPojo() {
        return getSubjectById(AuthzConstants.overlordId);
    }

    public Collection<AuthzSubject> getSubjectsById(AuthzSubject who, Integer[] ids) {
        Collection<AuthzSubject> rtn = new ArrayList<>();
        for (Integer id : ids) {
            AuthzSubject s = getSubjectById(id);
            if (s != null) {
                rtn.add(s);
            }
        }
        return rtn;
    }
}
