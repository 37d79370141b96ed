/*
 * Runs HQL queries listing chosen fields of every non-system Resource whose type is in a given
 * set, with no permission filtering in the query. Three package-private lookups each pick the
 * fields and a query cache region, then delegate to one private builder. The builder adds optional
 * name ordering and runs the query as cacheable.
 */
package com.pelrazo.hq.authz.shared;

import java.util.Collection;
import java.util.Collections;

import org.hibernate.CacheMode;
import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.dao.HibernateDAO;
import org.hyperic.util.pager.PageControl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PermissionDAO extends HibernateDAO<Resource> {

    @Autowired
    public PermissionDAO(SessionFactory f) {
        // Resource is the entity class the HibernateDAO base is bound to.
        super(Resource.class, f);
    }

    /**
     * Get all the Resources (instanceIds and resourceTypeIds) which
     * the super user can "view"
     */
    Collection<Object[]> getViewableInstanceIdsAndTypesForSuperUser(
        Collection<ResourceType> types) {
        // Each row is an Object[] of three values in select order: instance id, resource type id
        // and prototype id.
        return (Collection<Object[]>)getViewablesForSuperUser(types, "res.instanceId, res.resourceType.id, res.prototype.id",
            "Permission.getViewableInstanceIdsAndTypesForSuperUser", PageControl.SORT_UNSORTED);
    }

  

    /**
     * Get all the Resources (instanceIds) which
     * the super user can "view"
     */
    Collection<Integer> getViewableInstanceIdsForSuperUser(ResourceType type) {
        // The single type is wrapped in a one-element list so the shared builder's IN clause can
        // be reused.
        return (Collection<Integer>)getViewablesForSuperUser(Collections.singletonList(type),
            "res.instanceId", "Permission.getViewableInstanceIdsForSuperUser",
            PageControl.SORT_UNSORTED);
    }

    /**
     * Get a list of viewable resource fields.
     * sortName: 0 = unsorted, 1 = ascending by name, otherwise descending.
     */
    private Collection<?> getViewablesForSuperUser(Collection<ResourceType> types,
                                                           String fields, String cacheRegion, int sortName) {
        StringBuilder hql = new StringBuilder(128)
            .append("SELECT ")
            .append(fields)
            .append(" FROM Resource res ")
            
            .append("WHERE res.resourceType in (:types) AND res.system = '0'")
            ;

        // Any value other than SORT_UNSORTED orders rows by lower-cased name. SORT_ASC gives
        // ascending order and every other value gives descending order.
        if (sortName != PageControl.SORT_UNSORTED) {
            hql.append(" ORDER BY lower(res.name) ").append(
                (sortName == PageControl.SORT_ASC) ? "asc" : "desc");
        }
        // REFRESH skips reading cached results but writes the fresh ones into the named region.
        // Each call therefore hits the database while keeping that region current.
        return getSession().createQuery(hql.toString())
            .setParameterList("types", types)
            .setCacheable(true)
            .setCacheMode(CacheMode.REFRESH)
            .setCacheRegion(cacheRegion).list();
    }

    

    /**
     * Get a list of viewable resources for super user permissions.
     * 
     */
    @SuppressWarnings("unchecked")
    Collection<Integer> getViewableResIdsForSuperUser(Collection<ResourceType> types,
                                                             int sortName) {
        // This is the only caller that passes a sort choice through; the other two always pass
        // SORT_UNSORTED.
        return (Collection<Integer>)getViewablesForSuperUser(types, "res.id",
            "Permission.getViewableResIdsForSuperUser", sortName);
    }
}
