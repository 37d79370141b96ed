// Stand-in for the host's PermissionManager: the permission contract the product's manager fills in.
package org.hyperic.hq.authz.shared;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.query.Query;
import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.OperationDAO;
import org.hyperic.hq.authz.server.session.ResourceDAO;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.ResourceTypeDAO;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.util.IntegerTransformer;
import org.hyperic.util.pager.PageControl;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class PermissionManager {

    /** Name of the pager that pages operation lists. */
    public static final String OPERATION_PAGER = "operationPager";

    /** Native SQL restricting event-log rows to what a subject may see, with its bind step. */
    public interface RolePermNativeSQL {
        String getSQL();

        Query bindParams(Query q, AuthzSubject subject, List viewResourcesOperations,
                         List manageAlertOperations);
    }

    /** The overlord, or a subject holding the root role. A null subject is no superuser. */
    public boolean isSuperUser(AuthzSubject subject) {
        if (subject == null || subject.getId() == null) {
            return false;
        }
        if (AuthzConstants.overlordId.equals(subject.getId())) {
            return true;
        }
        Integer n = Bootstrap.getBean(JdbcTemplate.class).queryForObject(
            "SELECT COUNT(*) FROM EAM_SUBJECT_ROLE_MAP WHERE SUBJECT_ID = ? AND ROLE_ID = ?",
            Integer.class, subject.getId(), AuthzConstants.rootRoleId);
        return n != null && n > 0;
    }

    public boolean rolesContainSuperuserRoles(Collection<Role> roles) {
        if (roles != null) {
            for (Role role : roles) {
                if (AuthzConstants.rootRoleId.equals(role.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public OperationDAO getOperationDAO() {
        return Bootstrap.getBean(OperationDAO.class);
    }

    public ResourceTypeDAO getResourceTypeDAO() {
        return Bootstrap.getBean(ResourceTypeDAO.class);
    }

    public ResourceDAO getResourceDAO() {
        return Bootstrap.getBean(ResourceDAO.class);
    }

    public void checkModifyPermission(AuthzSubject subject, AppdefEntityID id) throws PermissionException {
        checkModifyPermission(subject.getId(), id);
    }

    /** The modify operation of the entity's own type, on that entity. */
    public void checkModifyPermission(Integer subjectId, AppdefEntityID id) throws PermissionException {
        String type;
        String op;
        switch (id.getType()) {
            case AppdefEntityConstants.APPDEF_TYPE_PLATFORM:
                type = AuthzConstants.platformResType;
                op = "modifyPlatform";
                break;
            case AppdefEntityConstants.APPDEF_TYPE_SERVER:
                type = AuthzConstants.serverResType;
                op = "modifyServer";
                break;
            case AppdefEntityConstants.APPDEF_TYPE_SERVICE:
                type = AuthzConstants.serviceResType;
                op = "modifyService";
                break;
            case AppdefEntityConstants.APPDEF_TYPE_APPLICATION:
                type = AuthzConstants.applicationResType;
                op = "modifyApplication";
                break;
            case AppdefEntityConstants.APPDEF_TYPE_GROUP:
                type = AuthzConstants.groupResourceTypeName;
                op = "modifyResourceGroup";
                break;
            default:
                throw new IllegalArgumentException("Unknown appdef type " + id);
        }
        check(subjectId, type, id.getId(), op);
    }

    public abstract void check(Integer subjectId, Integer typeId, Integer operationId)
        throws PermissionException;

    public abstract void check(Integer subjectId, Integer typeId, Integer instanceId,
                               Integer operationId) throws PermissionException;

    public abstract void check(Integer subjectId, String resType, Integer instanceId,
                               String operation) throws PermissionException;

    public abstract void check(Integer subject, ResourceType type, Integer instanceId,
                               String operation) throws PermissionException;

    public abstract boolean hasAdminPermission(Integer who);

    public abstract Set<Integer> findViewableResources(AuthzSubject subj,
                                                       Collection<ResourceType> resourceTypes);

    public abstract <T> Set<T> findViewableResources(AuthzSubject subj, Collection<Role> roles,
                                                     Collection<ResourceType> resourceTypes,
                                                     IntegerTransformer<T> transformer);

    public abstract <T> Set<T> findViewableResources(AuthzSubject subj,
                                                     Collection<ResourceType> resourceTypes,
                                                     IntegerTransformer<T> transformer);

    public abstract <T> Set<T> findViewableResources(AuthzSubject subj,
                                                     Collection<ResourceType> resourceTypes,
                                                     int sortName, IntegerTransformer<T> transformer);

    public abstract <T> Set<T> findResourcesByOperationIds(AuthzSubject subj,
                                                           Collection<Integer> operationIds,
                                                           IntegerTransformer<T> transformer);

    public abstract List<Operation> getAllOperations(AuthzSubject subject, PageControl pc)
        throws PermissionException;

    public abstract Set<Integer> findViewablePSSResources(AuthzSubject subj);
}
