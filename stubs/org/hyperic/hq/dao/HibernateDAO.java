// Stand-in for the host's HibernateDAO: the base of the Hibernate DAOs, on the current session.
package org.hyperic.hq.dao;

import java.util.List;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public abstract class HibernateDAO<T> {

    private final Class<T> persistentClass;
    private final SessionFactory sessionFactory;

    protected HibernateDAO(Class<T> persistentClass, SessionFactory sessionFactory) {
        this.persistentClass = persistentClass;
        this.sessionFactory = sessionFactory;
    }

    /** The session of the running transaction. */
    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    public T get(Integer id) {
        return getSession().get(persistentClass, id);
    }

    public T findById(Integer id) {
        T t = get(id);
        if (t == null) {
            throw new ObjectNotFoundException(id, persistentClass.getName());
        }
        return t;
    }

    public void save(T entity) {
        getSession().saveOrUpdate(entity);
    }

    public void remove(T entity) {
        getSession().delete(entity);
    }

    public List<T> findAll() {
        return getSession().createQuery("from " + persistentClass.getName(), persistentClass).list();
    }
}
