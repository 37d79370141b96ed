/*
 * Decides whether a subject may perform an operation, and lists which resources, instances and
 * alerts a subject may see, mostly by building SQL or HQL over the subject, role, operation, group
 * and resource mapping tables. Every single check ends in one of the two checkBySQL methods. These
 * return early for the overlord id, a cached grant or a superuser, and otherwise run a
 * parameterized query and cache its answer. Most listing methods send superusers to PermissionDAO
 * and everyone else through the getViewable*Sql builders, whose helpers render type, operation,
 * field and role lists into SQL text. Other public methods return query fragments that callers run
 * themselves after binding the named parameters each fragment expects, and the constructor must
 * reach the database once to read the false literal those fragments and the search embed.
 */
package com.pelrazo.hq.authz.shared;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.query.Query;
import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Operation;
import org.hyperic.hq.authz.server.session.OperationDAO;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceDAO;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.server.session.Role;
import org.hyperic.hq.authz.shared.AuthzConstants;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.EdgePermCheck;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.authz.shared.ResourceValue;
import org.hyperic.hq.authz.shared.TypeCounts;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.events.AlertFiredEvent;
import org.hyperic.hq.events.shared.HierarchicalAlertingManager;
import org.hyperic.hq.events.shared.MaintenanceEventManager;
import org.hyperic.util.IntegerTransformer;
import org.hyperic.util.NoActionIntegerTransformer;
import org.hyperic.util.StringUtil;
import org.hyperic.util.jdbc.DBUtil;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.Pager;
import org.hyperic.util.timer.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Registered as eePermissionManager and marked primary, so Spring prefers this bean when several
 * PermissionManager candidates could be injected.
 */
@Primary
@Component("eePermissionManager")
public class PermissionManagerImpl
    extends PermissionManager {
    /**
     * Most query methods write their SQL and bind values only when debug is enabled, so this
     * logger's level decides how much SQL text reaches the log.
     */
    private static final Log _log = LogFactory.getLog(PermissionManagerImpl.class.getName());
    /**
     * These column names are used twice: getFields prefixes them with "res." in the SELECT list,
     * and ResultSet.findColumn looks them up bare, so both uses must keep the same spelling.
     */
    private static final String INSTANCE_ID = "instance_id";
    private static final String RESOURCE_TYPE_ID = "resource_type_id";
    private static final String PROTO_ID = "proto_id";
    /**
     * Source of every JDBC connection opened here; each method closes its own connection,
     * statement and result set in a finally block.
     */
    private DBUtil dbUtil;

    /**
     * Each query method asks for a new connection through this call rather than holding one across
     * calls.
     */
    private Connection getConnection() throws SQLException {
        return dbUtil.getConnection();
    }

    /**
     * Database-specific literal for boolean false, read once in the constructor. It replaces the
     * DB_FALSE_TOKEN placeholder in the search SQL and is appended directly into the private-group
     * clause of getRolePermissionNativeSQL.
     */
    private String _falseToken = null;
    /**
     * Answers the superuser listings, which skip the role and group SQL entirely.
     */
    private PermissionDAO permissionDAO;
    /**
     * Supplies the viewable operation ids that restrict the non-superuser queries, and is also
     * used for operation lookups by id.
     */
    private OperationDAO operationDAO;

    /**
     * Opens one connection at construction only to learn how this database spells false. Any
     * failure becomes a SystemException, so the bean cannot be created without a reachable
     * database.
     */
    @Autowired
    public PermissionManagerImpl(DBUtil dbUtil, PermissionDAO permissionDAO, OperationDAO operationDAO) {
        this.permissionDAO = permissionDAO;
        this.dbUtil = dbUtil;
        this.operationDAO = operationDAO;
        Connection conn = null;
        try {
            conn = getConnection();
            _falseToken = DBUtil.getBooleanValue(false, conn);

        }
        catch (Exception e) {
            throw new SystemException("Unable to initialize PermissionManager:" + e, e);
        }
        finally {
            // Closes the probe connection whether or not reading the token succeeded.
            DBUtil.closeConnection(PermissionManagerImpl.class, conn);

        }

    }
    
    /**
     * Compares by value, so any Integer holding the overlord id passes, not only the constant's
     * own instance; subject must be non-null.
     */
    private boolean isOverlord(Integer subject) {
        return subject.equals(AuthzConstants.overlordId);
    }

    /**
     * Instance-level check. It returns true for the overlord, for a cached grant on this instance
     * and operation, for a superuser, or when the query finds a matching resource. Only the
     * query's outcome, true or false, is written to PermissionCache; the early returns leave the
     * cache untouched.
     */
    private boolean checkBySQL(Integer subjectId, Integer resourceTypeId,
                               Integer instanceId, Integer operationId) {
        AuthzSubjectManager authzSubjectManager = Bootstrap.getBean(AuthzSubjectManager.class);
        // Loaded up front because isSuperUser below needs the subject entity, not just its id.
        AuthzSubject subj = authzSubjectManager.getSubjectById(subjectId);
        if(isOverlord(subjectId))
            return true;
        
        // No need to do SQL query, subject has permission
        if (Bootstrap.getBean(PermissionCache.class).checkCachedPermission(subjectId, instanceId,
            operationId) || isSuperUser(subj))
            return true;

        boolean authorized = false;

        // Returns a row when the resource with this type and instance exists and either its
        // subject_id is the caller, or the caller holds a role granting the operation and the
        // resource's type id is below 100 or the resource sits in a group mapped to that same
        // role. The five placeholders are, in order, operation, type, instance, subject, subject.
        final String SQL = "SELECT r.id " + "FROM EAM_RESOURCE r, EAM_ROLE_OPERATION_MAP o " +
                           "JOIN EAM_SUBJECT_ROLE_MAP sr " + "ON o.operation_id = ? " +
                           "AND sr.role_id = o.role_id " + "WHERE r.resource_type_id = ? AND " +
                           "r.instance_id = ? AND " +
                           "(r.subject_id = ? OR (sr.subject_id = ? AND " + "(" +
                           "r.resource_type_id < 100 " + "OR EXISTS " +
                           "(SELECT g.resource_id FROM EAM_RES_GRP_RES_MAP g " +
                           "JOIN EAM_ROLE_RESOURCE_GROUP_MAP l " +
                           "ON g.resource_group_id = l.resource_group_id " +
                           "WHERE l.role_id = sr.role_id AND " +
                           "g.RESOURCE_ID = r.id))))";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();

            stmt = conn.prepareStatement(SQL);
            // The bind order must follow the placeholder order in SQL; swapping two of these calls
            // would silently check a different combination instead of failing.
            int i = 1;
            stmt.setInt(i++, operationId.intValue());
            stmt.setInt(i++, resourceTypeId.intValue());
            stmt.setInt(i++, instanceId.intValue());
            stmt.setInt(i++, subjectId.intValue());
            stmt.setInt(i++, subjectId.intValue());

            if (_log.isDebugEnabled()) {
                _log.debug("SQL: " + SQL);
                _log.debug("1: " + operationId);
                _log.debug("2: " + resourceTypeId);
                _log.debug("3: " + instanceId);
                _log.debug("4: " + subjectId);
                _log.debug("5: " + subjectId);
            }

            rs = stmt.executeQuery();
            // One row is enough to grant; its contents are never read.
            authorized = rs.next();
        }
        catch (SQLException e) {
            _log.error("Error getting scope by SQL", e);
            // A database error is not treated as a denial; it propagates as SystemException, and
            // nothing is cached for that call.
            throw new SystemException(e);
        }
        finally {
            DBUtil.closeJDBCObjects(PermissionManagerImpl.class, conn, stmt, rs);

        }

        // Denials are cached as well as grants, so an identical later check skips the query for as
        // long as PermissionCache keeps the entry.
        Bootstrap.getBean(PermissionCache.class).put(subjectId, instanceId, operationId, authorized);
        return authorized;
    }

    /**
     * Type-level check that looks at no instance. It passes when any role of the subject grants
     * the operation. Its cache entries use instance id 0, so they share the cache's key space with
     * the instance-level checks.
     */
    private boolean checkBySQL(Integer subjectId, Integer resourceTypeId, Integer operationId) {
        AuthzSubjectManager authzSubjectManager = Bootstrap.getBean(AuthzSubjectManager.class);
        AuthzSubject subj = authzSubjectManager.getSubjectById(subjectId);
        if(isOverlord(subjectId))
            return true;
        // No need to do SQL query, subject has permission
        if (Bootstrap.getBean(PermissionCache.class).checkCachedPermission(subjectId, 0,
            operationId) || isSuperUser(subj))
            return true;

        boolean authorized = false;

        // Finds any role mapped to the operation that the subject belongs to; the placeholders are
        // operation id, then subject id.
        final String SQL = "SELECT o.role_id " + "FROM EAM_ROLE_OPERATION_MAP o " +
                           "WHERE o.operation_id = ? AND " +
                           "o.role_id in (SELECT srm.role_id " +
                           "FROM eam_subject_role_map srm " + "where srm.subject_id = ? )";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();

            stmt = conn.prepareStatement(SQL);
            int i = 1;
            stmt.setInt(i++, operationId.intValue());
            stmt.setInt(i++, subjectId.intValue());

            if (_log.isDebugEnabled()) {
                _log.debug("SQL: " + SQL);
                _log.debug("1: " + operationId);
                _log.debug("2: " + subjectId);
            }

            rs = stmt.executeQuery();
            authorized = rs.next();
        }
        catch (SQLException e) {
            _log.error("Error getting scope by SQL", e);
            throw new SystemException(e);
        }
        finally {
            DBUtil.closeJDBCObjects(PermissionManagerImpl.class, conn, stmt, rs);
        }

        // Stored under instance 0, matching the lookup above, so the answer is reused on the next
        // type-level call with the same subject and operation.
        Bootstrap.getBean(PermissionCache.class).put(subjectId, 0, operationId, authorized);
        return authorized;
    }

    /**
     * Resolves the operation name within the given type first; an unknown name fails with
     * PermissionException before any permission query runs.
     */
    public void check(Integer subject, ResourceType type, Integer instanceId, String operation)
        throws PermissionException {
        Operation op = getOperationDAO().findByTypeAndName(type, operation);
        if (op == null)
            throw new PermissionException("Unable to find operation " + operation);

        check(subject, type.getId(), instanceId, op.getId());
    }

    /**
     * Throws rather than returning false, so callers use it as a guard; the message carries the
     * subject, operation and type ids.
     */
    @Override
    public void check(Integer subjectId, Integer typeId, Integer operationId)
        throws PermissionException {
        if (!checkBySQL(subjectId, typeId, operationId))
            throw new PermissionException("Subject: " + subjectId + " does not have operation: " +
                                          operationId + " on resource type: " + typeId);
    }

    /**
     * Same guard at instance level; the decision may come from PermissionCache instead of the
     * database.
     */
    public void check(Integer subjectId, Integer typeId, Integer instanceId, Integer operationId)
        throws PermissionException {
        if (!checkBySQL(subjectId, typeId, instanceId, operationId))
            throw new PermissionException("Subject: " + subjectId + " does not have operation: " +
                                          operationId + " on resource type: " + typeId +
                                          " instance: " + instanceId);

    }

    /**
     * Looks up the type by name, then the operation by name within that type, and throws the same
     * not-found PermissionException if either is missing. A denial from the inner check propagates
     * before notfound is read, so the not-found message only appears for lookup failures.
     */
    public void check(Integer subjectId, String resType, Integer instanceId, String operation)
        throws PermissionException {
        boolean notfound = true;

        ResourceType resTypeBean = getResourceTypeDAO().findByName(resType);
        if (resTypeBean != null) {
            Operation op = getOperationDAO().findByTypeAndName(resTypeBean, operation);

            if (op != null) {
                check(subjectId, resTypeBean.getId(), instanceId, op.getId());
                notfound = false;
            }
        }

        if (notfound)
            throw new PermissionException("Unable to find subject: " + subjectId + ", resType: " +
                                          resType + ", or operation: " + operation);
    }

    /**
     * True only when the subject may perform administerCAM on the root resource of the root
     * resource type. Only PermissionException becomes false; a SystemException from the query
     * still propagates.
     */
    @Override
    public boolean hasAdminPermission(Integer who) {
        try {
            check(who, getRootResourceType(), AuthzConstants.rootResourceId, "administerCAM");
            return true;
        }
        catch (PermissionException e) {
            return false;
        }
    }

    /**
     * Root type that hasAdminPermission checks against, read from the resource type DAO on every
     * call.
     */
    protected ResourceType getRootResourceType() {
        return getResourceTypeDAO().findTypeResourceType();
    }

    /**
     * Name-based entry point. An unknown type or operation name raises SystemException, not the
     * declared NotFoundException; the work is then done by the Operation overload.
     */
    public Collection<Integer> findOperationScopeBySubject(AuthzSubject subj, String opName,
                                                           String resType) throws NotFoundException,
        PermissionException {
        _log.debug("Checking Scope for Operation: " + opName + " subject: " + subj);
        ResourceType resTypeBean = getResourceTypeDAO().findByName(resType);

        if (resTypeBean == null)
            throw new SystemException("resType does not represent a valid ResourceType");

        Operation op = getOperationDAO().findByTypeAndName(resTypeBean, opName);
        if (op == null)
            throw new SystemException("opName does not represent a valid operation");

        return findOperationScopeBySubject(subj, op);
    }

    /**
     * Returns the instance ids of the operation's resource type that the subject may act on.
     * Superusers get the DAO's list without SQL. Others run getViewableSqlForUser for that single
     * type and operation, selecting only instance_id.
     */
    private Collection<Integer> findOperationScopeBySubject(AuthzSubject subj, Operation op)
        throws NotFoundException, PermissionException {
        StopWatch watch = new StopWatch();
        boolean debug = _log.isDebugEnabled();
        // This stays the empty list on the superuser path, which returns before rtn is reassigned;
        // the finally block reads it for the debug size line.
        Collection<Integer> rtn = Collections.emptyList();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            if (debug)
                _log.debug("Checking Scope for Operation=" + op.getId() + " subject=" +
                           subj.getId());

            if (isSuperUser(subj)) {
                if (debug)
                    watch.markTimeBegin("findOperationScopeBySubject");
                // For superusers only the operation's resource type matters; the operation itself
                // plays no further part.
                return permissionDAO.getViewableInstanceIdsForSuperUser(op.getResourceType());
            }

            conn = getConnection();
            stmt = conn.createStatement();

            // Built for exactly one type and one operation id, unsorted, with instance_id as the
            // only selected field.
            final String sql = getViewableSqlForUser(subj,
                Collections.singletonList(op.getResourceType()),
                Collections.singletonList(op.getId()), PageControl.SORT_UNSORTED, INSTANCE_ID);

            if (debug)
                watch.markTimeBegin("findOperationScopeBySubject");

            rs = stmt.executeQuery(sql);
            // A HashSet, because the generated SQL joins three branches with UNION ALL and the
            // same instance id can arrive from more than one branch, for example an owned resource
            // that is also in a role's group.
            rtn = new HashSet<Integer>();
            int instanceIdCol = rs.findColumn(INSTANCE_ID);
            while (rs.next()) {
                rtn.add(rs.getInt(instanceIdCol));
            }
            return rtn;

        }
        catch (SQLException e) {
            throw new SystemException(e);
        }
        finally {
            if (debug) {
                watch.markTimeEnd("findOperationScopeBySubject");
                _log.debug("Scope check returned a size=" + rtn.size() + " items");
                _log.debug(watch);
            }

            // Also runs after the early superuser return, when conn, stmt and rs were never
            // assigned.
            DBUtil.closeJDBCObjects(getClass(), conn, stmt, rs);
        }
    }

    /**
     * Id-based entry point; an unknown id raises SystemException rather than NotFoundException.
     */
    public Collection<Integer> findOperationScopeBySubject(AuthzSubject subj, Integer opId)
        throws NotFoundException, PermissionException {
        Operation operation = getOperationDAO().get(opId);
        if (operation == null) {
            throw new SystemException("opId=" + opId + " is not valid");
        }

        return findOperationScopeBySubject(subj, operation);
    }

    /**
     * Pairs resArr[i] with opArr[i]: each resource is loaded by its type and instance id, and each
     * operation name is resolved within that same type. The returned array is built from the DAO's
     * collection, not from resArr, so callers should not assume its positions match the input.
     */
    public Resource[] findOperationScopeBySubjectBatch(AuthzSubject whoami, ResourceValue[] resArr,
                                                       String[] opArr) throws ApplicationException {
        // Rejects null arrays and mismatched lengths before any lookup; two empty arrays pass and
        // reach the DAO with nothing to check.
        if (resArr == null || opArr == null || resArr.length != opArr.length)
            throw new IllegalArgumentException(
                "At least one resource must have an equal number of operations");

        ResourceDAO resDao = getResourceDAO();
        Resource[] resources = new Resource[resArr.length];
        Operation[] opLocArr = new Operation[opArr.length];

        for (int i = 0; i < resArr.length; i++) {
            ResourceType resType = resArr[i].getResourceType();
            resources[i] = resDao.findByInstanceId(resType, resArr[i].getInstanceId());
            // lookupOperation throws ApplicationException for an unknown name, which aborts the
            // whole batch rather than skipping that pair.
            opLocArr[i] = lookupOperation(resType, opArr[i]);
        }

        // this is the scope checking done at the DB level
        Collection<Resource> coll = resDao.findScopeByOperationBatch(whoami, resources, opLocArr);
        return coll.toArray(new Resource[coll.size()]);
    }

    /**
     * Pass-through with no subject involved; the answer is the DAO's superuser view of the given
     * types.
     */
    public Collection<Object[]> findViewableInstancesForSuperUser(Collection<ResourceType> types) {
        return permissionDAO.getViewableInstanceIdsAndTypesForSuperUser(types);
    }

    /**
     * Counts viewable resources per appdef type, and per prototype within each appdef type.
     * Superusers are counted from DAO rows; others from a query selecting the instance, type and
     * prototype columns. Groups are resolved to their specific group type, which costs one group
     * lookup per group row.
     */
    public TypeCounts findViewableInstanceCounts(AuthzSubject subj, Collection<ResourceType> types) {
        TypeCounts rtn = new TypeCounts();
        final ResourceGroupManager resourceGroupManager = Bootstrap.getBean(ResourceGroupManager.class);
        // An empty type list returns zero counts before any lookup or query.
        if (types.isEmpty())
            return rtn;

        if (isSuperUser(subj)) {
            final Collection<Object[]> objs = permissionDAO
                .getViewableInstanceIdsAndTypesForSuperUser(types);

            for (Object[] obj : objs) {
                // DAO rows are [instance id, resource type id, prototype id]. Rows missing either
                // of the first two are skipped because getAppdefType cannot classify them; a null
                // prototype in obj[2] is passed on as it is.
                if (null == obj[0] || null == obj[1]) {
                    continue;
                }
                int instanceId = (Integer) obj[0];
                int resourceTypeId = (Integer) obj[1];
                Integer appdefType = getAppdefType(resourceTypeId, instanceId,
                    resourceGroupManager, true);
                Integer protoType = (Integer) obj[2];
                rtn.incrementProtoTypeCount(appdefType, protoType);
                rtn.incrementAppdefTypeCount(appdefType);
            }
            return rtn;
        }

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        // These ids decide which role-operation mappings qualify; an empty result removes the
        // restriction, since getOperationSql then adds no join.
        Collection<Integer> operationIds = operationDAO.findViewableOperationIds(types);

        String sql = getViewableSqlForUser(subj, types, operationIds,
            PageControl.SORT_UNSORTED, INSTANCE_ID, RESOURCE_TYPE_ID, PROTO_ID);

        try {
            conn = getConnection();
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);

            int instanceIdCol = rs.findColumn(INSTANCE_ID);
            int resourceTypeCol = rs.findColumn(RESOURCE_TYPE_ID);
            int protoTypeCol = rs.findColumn(PROTO_ID);
            while (rs.next()) {
                int instanceId = rs.getInt(instanceIdCol);
                // The appdef type is resolved first because both counters are keyed by it. A
                // resource type outside the five known kinds throws IllegalArgumentException and
                // aborts the whole count.
                Integer appdefType = getAppdefType(rs.getInt(resourceTypeCol), instanceId,
                    resourceGroupManager, true);
                rtn.incrementAppdefTypeCount(appdefType);
                // getInt yields 0 when proto_id is NULL, so rows without a prototype are counted
                // under prototype 0.
                Integer protoType = rs.getInt(protoTypeCol);
                rtn.incrementProtoTypeCount(appdefType, protoType);
            }

        }
        catch (SQLException e) {
            _log.error("Error getting scope by SQL", e);
            throw new SystemException("SQL Error getting scope: " + e, e);
        }
        finally {

            DBUtil.closeJDBCObjects(PermissionManagerImpl.class, conn, stmt, rs);
        }

        return rtn;
    }

    /**
     * Lists viewable resources as AppdefEntityID pairs of appdef type and instance id. Groups keep
     * the generic group type here, so no group is loaded; an empty type list returns an empty list
     * at once.
     */
    public List<AppdefEntityID> findViewableInstances(AuthzSubject subj,
                                                      Collection<ResourceType> types) {
        if (types.isEmpty())
            return Collections.emptyList();
        final ResourceGroupManager resourceGroupManager = Bootstrap.getBean(ResourceGroupManager.class);

        if (isSuperUser(subj)) {
            final Collection<Object[]> objs = permissionDAO
                .getViewableInstanceIdsAndTypesForSuperUser(types);
            final List<AppdefEntityID> rtn = new ArrayList<>(objs.size());

            for (Object[] obj : objs) {
                if (null == obj[0] || null == obj[1]) {
                    continue;
                }
                int instanceId = (Integer) obj[0];
                // groups are reported with the generic group type, without looking them up
                int appdefType = getAppdefType((Integer) obj[1], instanceId, resourceGroupManager,
                    false);
                rtn.add(new AppdefEntityID(appdefType, instanceId));
            }
            return rtn;
        }

        List<AppdefEntityID> rtn = new ArrayList<>();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Collection<Integer> operationIds = operationDAO.findViewableOperationIds(types);

        // Selects only the two columns AppdefEntityID needs; the result set is read by column
        // name.
        String sql = getViewableSqlForUser(subj, types, operationIds,
            PageControl.SORT_UNSORTED, INSTANCE_ID, RESOURCE_TYPE_ID);

        try {
            conn = getConnection();
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);
            int instCol = rs.findColumn(INSTANCE_ID);
            int typeCol = rs.findColumn(RESOURCE_TYPE_ID);
            while (rs.next()) {
                int instanceId = rs.getInt(instCol);
                int appdefType = getAppdefType(rs.getInt(typeCol), instanceId,
                    resourceGroupManager, false);
                rtn.add(new AppdefEntityID(appdefType, instanceId));
            }

        }
        catch (SQLException e) {
            _log.error("Error getting scope by SQL: " + e, e);
            throw new SystemException("SQL Error getting scope: " + e, e);
        }
        finally {
            DBUtil.closeJDBCObjects(PermissionManagerImpl.class, conn, stmt, rs);
        }

        return rtn;
    }

    /**
     * Convenience form: passes NoActionIntegerTransformer and no sort order to the
     * transformer-based overload.
     */
    @Override
    public Set<Integer> findViewableResources(AuthzSubject subj,
                                              Collection<ResourceType> resourceTypes) {
        return findViewableResources(subj, resourceTypes, new NoActionIntegerTransformer());
    }

    /**
     * Routes to the role-aware query, so the result combines what the given roles' groups expose
     * with what the subject sees; with a null subject, only the role part is queried.
     */
    @Override
    public <T> Set<T> findViewableResources(AuthzSubject subj, Collection<Role> roles,
            Collection<ResourceType> resourceTypes, IntegerTransformer<T> transformer) {
        return findResourcesByOperationIdsAndRolesAffectingGroups(subj, roles, resourceTypes,
            PageControl.SORT_UNSORTED, transformer, null);
    }

    @Override
    public <T> Set<T> findViewableResources(AuthzSubject subj,
                                            Collection<ResourceType> resourceTypes,
                                            IntegerTransformer<T> transformer) {
        return findViewableResources(subj, resourceTypes, PageControl.SORT_UNSORTED, transformer);
    }

    /**
     * Passes a null comparator, so the result is a HashSet and any SQL ordering requested by
     * sortName is not kept in it.
     */
    @Override
    public <T> Set<T> findViewableResources(AuthzSubject subj,
                                            Collection<ResourceType> resourceTypes, int sortName,
                                            IntegerTransformer<T> transformer) {
        return findViewableResources(subj, resourceTypes, sortName, transformer, null);
    }

    /**
     * Derives the operation ids from the resource types, then defers to the private
     * findResourcesByOperationIds, which handles superusers and the SQL path.
     */
    public <T> Set<T> findViewableResources(AuthzSubject subj,
                                            Collection<ResourceType> resourceTypes, int sortName,
                                            IntegerTransformer<T> transformer, Comparator<T> comparator) {
        Collection<Integer> operationIds = operationDAO.findViewableOperationIds(resourceTypes);
        return findResourcesByOperationIds(subj, resourceTypes, sortName, transformer, comparator,
            operationIds);
    }

    /**
     * Builds the type list from the operations themselves, one entry per operation; two operations
     * on the same type put its id twice in the IN list, which matches the same rows.
     */
    @Override
    public <T> Set<T> findResourcesByOperationIds(AuthzSubject subj,
                                                  Collection<Integer> operationIds,
                                                  IntegerTransformer<T> transformer) {
        List<ResourceType> resourceTypes = new ArrayList<ResourceType>();
        for (Integer opId : operationIds) {
            // Every id must name an existing operation, since op is used without a null check.
            Operation op = operationDAO.findById(opId);
            resourceTypes.add(op.getResourceType());
        }
        return findResourcesByOperationIds(subj, resourceTypes, PageControl.SORT_UNSORTED,
            transformer, null, operationIds);
    }

    /**
     * Returns the union of two views: resources in groups of the given roles that also hold
     * perm_modifyResourceGroup, and resources the subject sees through its own roles or ownership.
     * Either part is left out when its input is missing. A superuser subject, or a role list that
     * rolesContainSuperuserRoles accepts, short-circuits to every resource of the types.
     */
    private <T> Set<T> findResourcesByOperationIdsAndRolesAffectingGroups(AuthzSubject subj,
            Collection<Role> roles, Collection<ResourceType> resourceTypes, int sortName,
            IntegerTransformer<T> transformer, Comparator<T> comparator) {
        // Nothing can be queried without types, or without both a subject and roles; when subj is
        // null, roles must be non-null because isEmpty is called on it.
        if (resourceTypes.isEmpty() || (null == subj && roles.isEmpty()))
            return Collections.emptySet();

        if (isSuperUser(subj) || rolesContainSuperuserRoles(roles)) {
            return findSuperuserResources(resourceTypes, sortName, transformer, comparator);
        }

        boolean debug = _log.isDebugEnabled();
        StopWatch watch = new StopWatch();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        Set<T> rtn = Collections.emptySet();
        Set<Integer> ids = new HashSet<Integer>();

        try {
            Set<Integer> resourceTypeIds = new HashSet<Integer>(resourceTypes.size());
            for (ResourceType resourceType : resourceTypes) {
                resourceTypeIds.add(resourceType.getId());
            }

            if (debug) {
                String roleIdsListStr = getRoleListStr(roles);
                String debugMessage = String
                    .format("findViewableResource subj=%s, roleIds=%s, typeId=%s",
                        null == subj ? "" : subj.getName(),
                        null == roleIdsListStr ? "" : roleIdsListStr, resourceTypeIds);
                _log.debug(debugMessage);
            }

            Collection<Integer> operationIds = operationDAO.findViewableOperationIds(resourceTypes);

            // A TreeSet when a comparator is given, so the caller controls the order and the
            // comparator decides what counts as a duplicate; otherwise a HashSet.
            rtn = (comparator == null) ? new HashSet<T>() : new TreeSet<T>(comparator);

            StringBuilder sqlStringBuilder = new StringBuilder();

            if (null != roles && !roles.isEmpty()) {
                sqlStringBuilder.append(getViewableSqlForRolesAffectingGroups(roles, resourceTypes,
                    operationIds, sortName, "id"));
            }
            if (null != subj) {
                // SQL UNION rather than UNION ALL, so a resource reachable both through a role's
                // groups and through the subject comes back once; the keyword is added only when
                // the role part was written.
                sqlStringBuilder.append((sqlStringBuilder.length() > 0) ? " UNION " : "");
                sqlStringBuilder.append(getViewableResourcesSqlForUser(subj, resourceTypes,
                    operationIds, sortName, "id"));
            }
            sql = sqlStringBuilder.toString();
            conn = getConnection();
            stmt = conn.createStatement();

            if (debug)
                watch.markTimeBegin("executeQuery");

            rs = stmt.executeQuery(sql);

            // Both parts select res.id as id, plus res.name when sorting, so the id column is
            // found by name rather than position.
            int col = rs.findColumn("id");
            while (rs.next()) {
                Integer resourceId = rs.getInt(col);
                if (resourceId == null) {
                    continue;
                }
                if (debug) {
                    // Ids are collected only for the debug message in finally; with debug off,
                    // this set stays empty.
                    ids.add(resourceId);
                }
                // The transformer turns each id into the caller's type; a null result drops that
                // resource from the set.
                T val = transformer.transform(resourceId);
                if (val != null) {
                    rtn.add(val);
                }
            }

            if (debug)
                watch.markTimeEnd("executeQuery");

        }
        catch (SQLException e) {
            _log.error("Error getting scope by SQL", e);
            throw new SystemException("SQL Error getting scope: " + e.getMessage(), e);
        }
        finally {
            DBUtil.closeJDBCObjects(PermissionManagerImpl.class, conn, stmt, rs);

            if (debug) {
                _log.debug("findViewableResources: " + watch + "sql=" + sql + ", resourceIds= " +
                           ids + ", returned=" + rtn);
            }
        }
        return rtn;
    }

    /**
     * Superuser listing for the role-aware path: ids come from PermissionDAO in the requested sort
     * order, and each one passes through the transformer, with null results dropped.
     */
    private <T> Set<T> findSuperuserResources(Collection<ResourceType> resourceTypes, int sortName,
                                          IntegerTransformer<T> transformer, Comparator<T> comparator) {
        Collection<Integer> viewable = permissionDAO.getViewableResIdsForSuperUser(resourceTypes,
            sortName);
        // Pre-sized to the id count when unordered; a TreeSet takes no capacity.
        Set<T> rtn = (comparator == null) ? new HashSet<T>(viewable.size()) : new TreeSet<T>(
            comparator);

        for (Integer id : viewable) {
            T val = transformer.transform(id);
            if (val != null) {
                rtn.add(val);
            }
        }
        return rtn;
    }

    /**
     * Core listing without roles. Superusers skip SQL entirely; everyone else runs
     * getViewableSqlForUser with the supplied operation ids and collects the transformed ids. An
     * empty type list returns an empty set before the superuser test.
     */
    private <T> Set<T> findResourcesByOperationIds(AuthzSubject subj,
                                               Collection<ResourceType> resourceTypes,
                                               int sortName, IntegerTransformer<T> transformer,
                                               Comparator<T> comparator,
                                               Collection<Integer> operationIds) {
        if (resourceTypes.isEmpty())
            return Collections.emptySet();

        if (isSuperUser(subj)) {
            Collection<Integer> viewable = permissionDAO.getViewableResIdsForSuperUser(resourceTypes,
                sortName);
            Set<T> rtn = (comparator == null) ? new HashSet<T>(viewable.size()) : new TreeSet<T>(
                comparator);

            for (Integer id : viewable) {
                T val = transformer.transform(id);
                if (val != null) {
                    rtn.add(val);
                }
            }
            return rtn;
        }

        boolean debug = _log.isDebugEnabled();
        StopWatch watch = new StopWatch();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        Set<T> rtn = Collections.emptySet();
        Set<Integer> ids = new HashSet<Integer>();

        try {
            Set<Integer> resourceTypeIds = new HashSet<Integer>(resourceTypes.size());
            for (ResourceType resourceType : resourceTypes) {
                resourceTypeIds.add(resourceType.getId());
            }

            if (debug)
                _log.debug("findViewableResource subj=" + subj.getName() + ", typeId=" +
                           resourceTypeIds);

            rtn = (comparator == null) ? new HashSet<T>() : new TreeSet<T>(comparator);

            // Selects res.id as the only field unless sorting adds res.name; ids repeated across
            // the UNION ALL branches collapse in the set.
            sql = getViewableSqlForUser(subj, resourceTypes, operationIds, sortName, "id");

            conn = getConnection();
            stmt = conn.createStatement();

            if (debug)
                watch.markTimeBegin("executeQuery");

            rs = stmt.executeQuery(sql);

            int col = rs.findColumn("id");
            while (rs.next()) {
                Integer resourceId = rs.getInt(col);
                if (resourceId == null) {
                    continue;
                }
                if (debug) {
                    ids.add(resourceId);
                }
                T val = transformer.transform(resourceId);
                if (val != null) {
                    rtn.add(val);
                }
            }

            if (debug)
                watch.markTimeEnd("executeQuery");

        }
        catch (SQLException e) {
            _log.error("Error getting scope by SQL", e);
            throw new SystemException("SQL Error getting scope: " + e.getMessage(), e);
        }
        finally {
            DBUtil.closeJDBCObjects(PermissionManagerImpl.class, conn, stmt, rs);

            if (debug) {
                _log.debug("findViewableResources: " + watch + "sql=" + sql + ", resourceIds= " +
                           ids + ", returned=" + rtn);
            }
        }
        return rtn;

    }

    /**
     * Maps an authz resource type id to its appdef entity type by testing equality against each
     * known constant; for example, authzServer gives APPDEF_TYPE_SERVER. For groups, the flag
     * decides between the generic type and a lookup. Any other id throws IllegalArgumentException,
     * which aborts the caller's whole loop.
     */
    private int getAppdefType(Integer authzType, Integer instanceId,
                              ResourceGroupManager resourceGroupManager, boolean specificGroupType) {
        // equals compares values, so boxed ids from result sets and DAO rows match the constants
        // whatever Integer instance they are.
        if (authzType.equals(AuthzConstants.authzPlatform)) {
            return AppdefEntityConstants.APPDEF_TYPE_PLATFORM;
        }
        if (authzType.equals(AuthzConstants.authzServer)) {
            return AppdefEntityConstants.APPDEF_TYPE_SERVER;
        }
        if (authzType.equals(AuthzConstants.authzService)) {
            return AppdefEntityConstants.APPDEF_TYPE_SERVICE;
        }
        if (authzType.equals(AuthzConstants.authzApplication)) {
            return AppdefEntityConstants.APPDEF_TYPE_APPLICATION;
        }
        if (authzType.equals(AuthzConstants.authzGroup)) {
            // the group itself is only looked up when its specific type is requested
            if (!specificGroupType) {
                return AppdefEntityConstants.APPDEF_TYPE_GROUP;
            }
            ResourceGroup group = resourceGroupManager.getResourceGroupById(instanceId);
            if (group == null) {
                // group not found, fall back to the generic group type
                return AppdefEntityConstants.APPDEF_TYPE_GROUP;
            }
            return group.getGroupType();
        }
        throw new IllegalArgumentException(authzType + " is not a valid Appdef Resource Type");
    }

    /**
     * Builds the SQL selecting the resources viewable by the subject.
     * @param subj - must be present
     * @param resourceTypes - resource types to restrict to
     * @param operations - can be null
     * @param sortName - 1 sorts by name ascending, 2 by name descending, otherwise unsorted
     * @param fieldArray - resource fields refer to as res.myfield
     * @return - the SQL query
     */
    private String getViewableSqlForUser(AuthzSubject subj, Collection<ResourceType> resourceTypes,
                                         Collection<Integer> operations, int sortName,
                                         String... fieldArray) {
        // typeSql starts with " AND " or is a single space, so it can follow the fsystem and
        // subject_id conditions directly.
        final String typeSql = getTypeIdSql(resourceTypes, " AND ");
        // Either a JOIN on EAM_OPERATION limiting rom to the given ids, or nothing, which lets
        // every role-operation mapping through.
        final String operationSql = getOperationSql(operations);
        String fields = getFields(fieldArray);

        boolean sortByName = sortName == PageControl.SORT_ASC ||
                             sortName == PageControl.SORT_DESC;

        // Sorting needs res.name in each inner select so the outer ORDER BY can see it; the
        // case-insensitive check keeps it from being added twice.
        if (sortByName && !fields.toLowerCase().contains("res.name")) {
            fields += ",res.name";
        }

        // Three branches joined by UNION ALL: resources that are members of groups mapped to the
        // subject's qualifying roles; the groups themselves, through each group's own resource
        // row; and resources whose subject_id is the subject. When resourceTypes is empty, typeSql
        // adds nothing, so only the group branch is pinned to authzGroup. The subject id is
        // written into the text as a number.
        String rtn = new StringBuilder(1400).append("SELECT DISTINCT ").append(fields)
            .append(" FROM EAM_SUBJECT_ROLE_MAP srm ")
            .append("JOIN EAM_ROLE_OPERATION_MAP rom on srm.role_id = rom.role_id ")
            .append(operationSql).append("JOIN EAM_ROLE_RESOURCE_GROUP_MAP rgm ")
            .append("on rom.role_id = rgm.role_id ")
            .append("JOIN EAM_RES_GRP_RES_MAP rgrm on rgm.resource_group_id = rgrm.resource_group_id ")
            .append("JOIN EAM_RESOURCE res on rgrm.resource_id = res.id ")
            .append("WHERE res.fsystem = '0'").append(typeSql)
            .append(" AND res.resource_type_id is not null")
            .append(" AND srm.subject_id = ").append(subj.getId())
            .append(" UNION ALL ").append("SELECT DISTINCT ").append(fields)
            .append(" FROM EAM_SUBJECT_ROLE_MAP srm ")
            .append("JOIN EAM_ROLE_OPERATION_MAP rom on srm.role_id = rom.role_id ")
            .append(operationSql).append("JOIN EAM_ROLE_RESOURCE_GROUP_MAP rgm ")
            .append("on rom.role_id = rgm.role_id ")
            .append("JOIN EAM_RESOURCE_GROUP rg on rg.id = rgm.resource_group_id ")
            .append("JOIN EAM_RESOURCE res on res.id = rg.resource_id ")
            .append("WHERE res.fsystem = '0'").append(typeSql)
            .append(" AND res.resource_type_id is not null")
            .append(resourceTypes.isEmpty() ? " AND res.resource_type_id = " : "").append(resourceTypes.isEmpty() ? AuthzConstants.authzGroup : "")
            .append(" AND srm.subject_id = ").append(subj.getId())
            .append(" UNION ALL ").append("SELECT ").append(fields)
            .append(" FROM EAM_RESOURCE res ")
            .append("WHERE res.subject_id = ").append(subj.getId()).append(typeSql)
            .append(" AND res.resource_type_id is not null").toString();
        // Wraps the union as a derived table aliased res, so the same res.-prefixed field list
        // works outside it. For example, SORT_DESC with field id gives "SELECT res.id,res.name
        // FROM (...) res ORDER BY lower(res.name) desc", a case-insensitive order.
        if (sortByName) {
            return new StringBuilder(rtn.length() + 128).append("SELECT ").append(fields)
                .append(" FROM (").append(rtn).append(") res ")
                .append("ORDER BY lower(res.name) ")
                .append((sortName == PageControl.SORT_ASC) ? "asc" : "desc").toString();
        }

        return rtn;
    }

    /**
     * Builds the SQL selecting the resources viewable by the subject through its roles' groups
     * or through ownership.
     * @param subj - must be present
     * @param resourceTypes - resource types to restrict to
     * @param operations - can be null
     * @param sortName - 1 sorts by name ascending, 2 by name descending, otherwise unsorted
     * @param fieldArray - resource fields refer to as res.myfield
     * @return - the SQL query
     */
    private String getViewableResourcesSqlForUser(AuthzSubject subj,
                                                  Collection<ResourceType> resourceTypes,
                                                  Collection<Integer> operations, int sortName,
                                                  String... fieldArray) {
        final String typeSql = getTypeIdSql(resourceTypes, " AND ");
        // Unlike getOperationSql, this yields a WHERE for the rom subquery; null or empty
        // operations leave the subquery unfiltered, so every role with any operation mapping
        // qualifies.
        final String operationSql = getOperationsWhereStr(operations);
        String fields = getFields(fieldArray);

        boolean sortByName = sortName == PageControl.SORT_ASC ||
                             sortName == PageControl.SORT_DESC;

        if (sortByName && !fields.toLowerCase().contains("res.name")) {
            fields += ",res.name";
        }

        // Two branches, group membership through qualifying roles and ownership, joined by UNION,
        // which drops duplicates between them. The rom subquery can return a role once per
        // matching operation; SELECT DISTINCT collapses those repeats in the first branch.
        String rtn = new StringBuilder(1400).append("SELECT DISTINCT ").append(fields)
            .append(" FROM EAM_SUBJECT_ROLE_MAP srm ")
            .append("JOIN (SELECT role_id FROM EAM_ROLE_OPERATION_MAP op ").append(operationSql).append(") rom ")
            .append("on srm.role_id = rom.role_id ")
            .append("JOIN EAM_ROLE_RESOURCE_GROUP_MAP rgm on rom.role_id = rgm.role_id ")
            .append("JOIN EAM_RES_GRP_RES_MAP rgrm on rgm.resource_group_id = rgrm.resource_group_id ")
            .append("JOIN EAM_RESOURCE res on rgrm.resource_id = res.id ")
            .append("WHERE res.fsystem = '0'").append(typeSql)
            .append(" AND res.resource_type_id is not null")
            .append(" AND srm.subject_id = ").append(subj.getId())
            .append(" UNION ").append("SELECT ").append(fields)
            .append(" FROM EAM_RESOURCE res ")
            .append("WHERE res.subject_id = ").append(subj.getId()).append(typeSql)
            .append(" AND res.resource_type_id is not null").toString();
        if (sortByName) {
            return new StringBuilder(rtn.length() + 128).append("SELECT ").append(fields)
                .append(" FROM (").append(rtn).append(") res ")
                .append("ORDER BY lower(res.name) ")
                .append((sortName == PageControl.SORT_ASC) ? "asc" : "desc").toString();
        }

        return rtn;
    }

    /**
     * Builds the SQL selecting the resources in the groups of the given roles that are allowed
     * to modify resource groups.
     * @param roles - roles to look at
     * @param resourceTypes - resource types to restrict to
     * @param operations - can be null
     * @param sortName - 1 sorts by name ascending, 2 by name descending, otherwise unsorted
     * @param fieldArray - resource fields refer to as res.myfield
     * @return - the SQL query
     */
    private String getViewableSqlForRolesAffectingGroups(Collection<Role> roles,
                                                         Collection<ResourceType> resourceTypes,
                                                         Collection<Integer> operations,
                                                         int sortName, String... fieldArray) {
        final String typeSql = getTypeIdSql(resourceTypes, " AND ");
        final String operationSql = getOperationsWhereStr(operations);
        String fields = getFields(fieldArray);

        boolean sortByName = sortName == PageControl.SORT_ASC ||
                             sortName == PageControl.SORT_DESC;

        if (sortByName && !fields.toLowerCase().contains("res.name")) {
            fields += ",res.name";
        }

        // Rendered as a parenthesized id list; the only caller passes a non-empty collection, so
        // the IN clause always holds at least one id.
        final String roleIdsListStr = getRoleListStr(roles);

        // A role qualifies only if it is in both A, the given roles that grant
        // perm_modifyResourceGroup, and B, the roles holding one of the operations, or any
        // operation when the list is empty. The member resources of those roles' groups, of the
        // requested types and not marked system, are returned. No subject appears anywhere, so the
        // result depends only on the roles.
        String rtn = new StringBuilder(1400)
            .append("SELECT DISTINCT ").append(fields)
            .append(" FROM ").append("(SELECT  A.role_id FROM (SELECT role_id FROM EAM_ROLE_OPERATION_MAP rom WHERE operation_id=")
            .append(AuthzConstants.perm_modifyResourceGroup)
            .append(" AND role_id IN ").append(roleIdsListStr).append(") A  ")
            .append(" JOIN (SELECT role_id FROM EAM_ROLE_OPERATION_MAP op ").append(operationSql).append(") B ")
            .append("ON A.role_id = B.role_id) roles ")
            .append(" JOIN EAM_ROLE_RESOURCE_GROUP_MAP rgm ON roles.role_id = rgm.role_id ")
            .append(" JOIN EAM_RES_GRP_RES_MAP rgrm ON rgm.resource_group_id = rgrm.resource_group_id ")
            .append(" JOIN  EAM_RESOURCE  res ON rgrm.resource_id = res.id ")
            .append(" WHERE res.fsystem = '0'").append(typeSql)
            .append(" AND res.resource_type_id is not null")
            .toString();

        if (sortByName) {
            return new StringBuilder(rtn.length() + 128).append("SELECT ").append(fields)
                .append(" FROM (").append(rtn).append(") res ")
                .append("ORDER BY lower(res.name) ")
                .append((sortName == PageControl.SORT_ASC) ? "asc" : "desc").toString();
        }

        return rtn;
    }

    /**
     * Builds a parenthesized, comma separated list of the role ids.
     */
    private String getRoleListStr(Collection<Role> roles) {
        // Example: roles with ids 4 and 7 give "(4,7)". The trailing comma is removed only when at
        // least one id was written, so an empty collection gives "()".
        StringBuilder rtn = new StringBuilder(roles.size() * 8).append("(");
        for (Role role : roles) {
            rtn.append(role.getId()).append(',');
        }
        if (!roles.isEmpty()) {
            rtn.deleteCharAt(rtn.length() - 1);
        }
        rtn.append(')');
        return rtn.toString();
    }

    /**
     * Example: ids 10 and 12 give " WHERE operation_id IN (10,12) "; null or empty gives "",
     * leaving the enclosing subquery without a filter.
     */
    private String getOperationsWhereStr(Collection<Integer> operationIds) {
        if (operationIds == null || operationIds.isEmpty()) {
            return "";
        }
        StringBuilder rtn = new StringBuilder().append(" WHERE operation_id IN (");
        int i = 0;
        for (Integer opId : operationIds) {
            if (i++ > 0) {
                rtn.append(",");
            }
            rtn.append(opId);
        }
        rtn.append(") ");
        return rtn.toString();
    }

    /**
     * Prefixes each name with "res." and joins them with commas; for example, instance_id and
     * resource_type_id give "res.instance_id,res.resource_type_id". Every caller here passes at
     * least one name.
     */
    private String getFields(String[] fieldArray) {
        StringBuilder rtn = new StringBuilder();
        int i = 0;
        for (String f : fieldArray) {
            if (i++ > 0) {
                rtn.append(",");
            }
            rtn.append("res.").append(f);
        }
        return rtn.toString();
    }

    /**
     * Example: types with ids 5 and 9 and prepend " AND " give " AND res.resource_type_id in (5,9)
     * ". An empty collection returns a single space, so the surrounding SQL stays separated and
     * unrestricted by type.
     */
    private String getTypeIdSql(Collection<ResourceType> resourceTypes, String prepend) {
        if (resourceTypes.size() > 0) {
            StringBuilder typeIds = new StringBuilder(prepend).append("res.resource_type_id in (");
            int i = 0;
            for (ResourceType type : resourceTypes) {
                if (i++ > 0) {
                    typeIds.append(",");
                }
                typeIds.append(type.getId());
            }
            return typeIds.append(") ").toString();
        }

        return " ";
    }

    /**
     * Produces a JOIN rather than a WHERE because it is placed between the rom join and the rgm
     * join in getViewableSqlForUser. For example, ids 10 and 12 give "JOIN EAM_OPERATION op on
     * rom.operation_id = op.id AND op.id in (10,12) "; null or empty gives "".
     */
    private String getOperationSql(Collection<Integer> operationIds) {
        if (operationIds == null || operationIds.isEmpty()) {
            return "";
        }
        StringBuilder rtn = new StringBuilder()
            .append("JOIN EAM_OPERATION op on rom.operation_id = op.id ")
            .append("AND op.id in (");
        int i = 0;
        for (Integer opId : operationIds) {
            if (i++ > 0) {
                rtn.append(",");
            }
            rtn.append(opId);
        }
        rtn.append(") ");
        return rtn.toString();
    }

    /**
     * The search reads only the first column, res.id; sort_name and resource_type_id are selected
     * alongside it and used by the ORDER BY.
     */
    private static final String VIEWABLE_SELECT = "SELECT DISTINCT res.id, res.instance_id, " +
                                                  "res.sort_name, res.resource_type_id " + "FROM EAM_RESOURCE res ";

    /**
     * Ownership-or-role clause whose two placeholders both take the subject id. The role branch
     * needs an operation on the resource's own type whose name is chosen by the CASE on that type
     * id. Then either the resource is a type 3 row whose instance id is the role-mapped group
     * itself, or the resource is a member of that group. It begins with AND, so it always follows
     * another condition.
     */
    private static final String VIEWABLE_RESOURCE = " AND (res.subject_id = ? " +
                                                    "OR EXISTS (" +
                                                    "SELECT op.* FROM " +
                                                    "EAM_SUBJECT_ROLE_MAP srm, " +
                                                    "EAM_ROLE_OPERATION_MAP rom, " +
                                                    "EAM_ROLE_RESOURCE_GROUP_MAP rgm, " +
                                                    "EAM_OPERATION op " +
                                                    "WHERE srm.subject_id = ? AND " +
                                                    "srm.role_id = rom.role_id AND " +
                                                    "rom.role_id = rgm.role_id AND " +
                                                    "rom.operation_id = op.id AND " +
                                                    "op.resource_type_id = res.resource_type_id AND " +
                                                    "op.name = "
                                                    +
                                                    "CASE op.resource_type_id " +
                                                    "WHEN 301 THEN 'viewPlatform' "  +
                                                    "WHEN 303 THEN 'viewServer' " +
                                                    "WHEN 305 THEN 'viewService' " +
                                                    "WHEN 308 THEN 'viewApplication' " +
                                                    "WHEN 3   THEN 'viewResourceGroup' " +
                                                    "ELSE '' END AND(" +
                                                    "(res.resource_type_id = 3 AND res.instance_id = rgm.resource_group_id) OR " +
                                                    "EXISTS (" +
                                                    "SELECT rgrm.* " +
                                                    "FROM EAM_RES_GRP_RES_MAP rgrm " +
                                                    "WHERE rgm.resource_group_id = rgrm.resource_group_id AND " +
                                                    "rgrm.resource_id = res.id)))) "; 

    /**
     * Adds the non-system filter in front of VIEWABLE_RESOURCE; DB_FALSE_TOKEN is plain text that
     * findViewableResources replaces with _falseToken before preparing.
     */
    private static final String VIEWABLE_CLAUSE = "res.fsystem = DB_FALSE_TOKEN " +
                                                    VIEWABLE_RESOURCE;

    /**
     * Same shape as the instance-level check query: five placeholders for operation, type,
     * instance, subject and subject.
     */
    private static final String CHECK_SQL = "SELECT r.id " +
                                         "FROM EAM_RESOURCE r, EAM_ROLE_OPERATION_MAP o " +
                                         "JOIN EAM_SUBJECT_ROLE_MAP sr " +
                                         "ON o.operation_id = ? " +  
                                         "AND sr.role_id = o.role_id " +
                                         "WHERE r.resource_type_id = ? AND " +
                                         "r.instance_id = ? AND " +
                                         "(r.subject_id = ? OR (sr.subject_id = ? AND (r.resource_type_id < 100 OR EXISTS " +
                                         "(SELECT g.resource_id FROM EAM_RES_GRP_RES_MAP g " +
                                         "JOIN EAM_ROLE_RESOURCE_GROUP_MAP l ON g.resource_group_id = l.resource_group_id " +
                                         "WHERE l.role_id = sr.role_id AND g.RESOURCE_ID = r.id))))";

    /**
     * Type-level role lookup with two placeholders, operation id then subject id.
     */
    private static final String CHECK_SUBJECT_OPERATION = "SELECT o.role_id " +
                                                          "FROM EAM_ROLE_OPERATION_MAP o " + "WHERE o.operation_id = ? AND " +
                                                          "o.role_id in (SELECT srm.role_id " +
                                                          "FROM eam_subject_role_map srm " + "where srm.subject_id = ? )";
   
    /**
     * Adds the name test to the viewable clause: a resource matches when its own SORT_NAME is LIKE
     * the upper-cased pattern, or when its PROTO_ID is the id of a resource with PROTO_ID 0 whose
     * SORT_NAME matches. Placeholders run subject, subject, pattern, pattern.
     */
    private static final String VIEWABLE_SEARCH = " WHERE " + VIEWABLE_CLAUSE +
                                                  " AND (SORT_NAME LIKE UPPER(?) OR " +
                                                  "PROTO_ID IN (SELECT ID FROM " +
                                                  "EAM_RESOURCE WHERE PROTO_ID = " +
                                                  "0 AND SORT_NAME LIKE UPPER(?))" + ") ";

    /**
     * Free-text search over resources the subject may view, returning resource ids ordered by type
     * and then by sort name. Only pc's direction is read.
     */
    public List<Integer> findViewableResources(AuthzSubject subj, String searchFor, PageControl pc) {

        final String SQL = VIEWABLE_SELECT + VIEWABLE_SEARCH;

        List<Integer> viewableInstances = new ArrayList<Integer>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();

            String sql = SQL;
            sql += "ORDER BY res.resource_type_id, res.sort_name ";

            // DESC applies only to res.sort_name, the last ORDER BY term; resource types stay in
            // ascending order.
            if (pc.isDescending())
                sql += "DESC";

            // Must happen before prepareStatement, because the token is part of the SQL text, not
            // a bind parameter.
            sql = StringUtil.replace(sql, "DB_FALSE_TOKEN", _falseToken);

            // replace the wildcard star with the SQL wildcard char
            if (searchFor == null) {
                // Example: null matches every name, and "web*01" becomes "%web%01%", so the term
                // may appear anywhere and each star matches any run of characters. Other SQL
                // wildcards in the input pass through unchanged.
                searchFor = "%";
            }
            else {
                searchFor = '%' + searchFor.replace('*', '%') + '%';
            }

            stmt = conn.prepareStatement(sql);
            int i = 1;
            // The order follows VIEWABLE_SEARCH: two subject ids for the ownership and role tests,
            // then the same pattern for the own-name and prototype-name tests.
            stmt.setInt(i++, subj.getId().intValue());
            stmt.setInt(i++, subj.getId().intValue());
            stmt.setString(i++, searchFor);
            stmt.setString(i++, searchFor);

            if (_log.isDebugEnabled()) {
                _log.debug("Viewable search for (" + searchFor + ") SQL: " + sql);
            }

            rs = stmt.executeQuery();
            i = 1;
            while (rs.next()) {
                viewableInstances.add(Integer.valueOf(rs.getInt(1)));
                i++;
            }
            return viewableInstances;
        }
        catch (SQLException e) {
            _log.error("Error search by SQL", e);
            throw new SystemException("SQL Error search: " + e.getMessage());
        }
        finally {
            DBUtil.closeJDBCObjects(PermissionManagerImpl.class, conn, stmt, rs);
        }
    }

    /**
     * Get a hibernate query snippet that restricts by the Resource Groups a subject has permission
     * to perform a given Operation.
     * @param alias - Alias of the ResourceGroup pojo
     * @param oper - the Operation name
     * @return String representing HQL restricting by the Resource Groups a subject can perform an
     *         Operation.
     */
    public String getOperableGroupsHQL(AuthzSubject subject, String alias, String oper) {
        StringBuilder hql = new StringBuilder();
        hql.append(" and (")
            .append(alias)
            .append(".resource.owner.id = :subjId ")             // Subject is owner
            .append(" or exists (");

        // Admins get a shorter test: a group qualifies when its resource is a member of the root
        // resource group, whatever the operation. The caller must bind :subjId in both cases. Only
        // the non-admin fragment uses oper, written into the text as a quoted literal.
        // hasAdminPermission runs its SQL check while the fragment is built.
        if (hasAdminPermission(subject.getId())) {
            hql.append(" select mem.resource ")
                .append(" from GroupMember mem ")               // Subject is member of root group
                .append(" where mem.resource.id = ").append(alias).append(".resource.id")
                .append(" and mem.group.id = ").append(AuthzConstants.rootResourceGroupId.toString())
                .append(" )) ");
        }
        else {
            hql.append(" select rrg.id.resourceGroup ")
                .append(" from RoleResourceGroupMap rrg, ")
                .append(" AuthzSubjRoleMap sr, ")
                .append(" RoleOperMap ro, ")
                .append(" Operation o ")
                .append(" where rrg.id.role = sr.id.role ")       // Subject is assigned to
                .append(" and sr.id.role = ro.id.roleId ")        // a role which gives him
                .append(" and ro.id.operationId = o.id ")         // permission to perform
                .append(" and rrg.id.resourceGroup = ").append(alias)
                .append(" and sr.id.subject = :subjId ")
                .append(" and o.name = '").append(oper).append("')) ");
        }

        return hql.toString();
    }

    @Override
    public List<Operation> getAllOperations(AuthzSubject subject, PageControl pc)
        throws PermissionException {
        // Reloads the subject through the manager, so roles and their operations come from the
        // persistent entity rather than the passed object.
        AuthzSubject subj = Bootstrap.getBean(AuthzSubjectManager.class).findSubjectById(
            subject.getId());
        // A set, because roles can share operations; each operation then appears once before
        // paging.
        Set<Operation> ops = new HashSet<Operation>();

        for(Role role : subj.getRoles()){
            ops.addAll(role.getOperations());
        }

        // pc is replaced by the result of PageControl.initDefaults before its page number and size
        // are read.
        pc = PageControl.initDefaults(pc, 6);
        Pager operationPager;
        try {
            operationPager = Pager.getPager(PermissionManager.OPERATION_PAGER);
        }
        catch (Exception e) {
            // A failed pager lookup returns null instead of throwing, so callers must handle a
            // null list.
            return null;
        }

        return operationPager.seek(ops, pc.getPagenum(), pc.getPagesize());
    }

    /**
     * Delegates to ResourceDAO with the subject id, group id and fsystem flag unchanged.
     */
    public Collection<Resource> getGroupResources(Integer subjectId, Integer groupId,
                                                  Boolean fsystem) {
        return getResourceDAO().findInGroupAuthz_orderName(subjectId, groupId, fsystem);
    }

    /**
     * Delegates to ResourceDAO with the subject's id and the fsystem flag unchanged.
     */
    public Collection<Resource> findServiceResources(AuthzSubject subject, Boolean fsystem) {
        return getResourceDAO().findViewableSvcRes_orderName(subject.getId(), fsystem);
    }

    /**
     * Used by the batch scope check. Here a missing operation is an ApplicationException, not the
     * PermissionException the check methods throw.
     */
    private Operation lookupOperation(ResourceType tp, String opName) throws ApplicationException {
        Operation op = getOperationDAO().findByTypeAndName(tp, opName);

        if (op == null) {
            throw new ApplicationException("Operation not found by: type=" + tp + ", opname=" +
                                           opName);
        }

        return op;
    }

    /**
     * Returns an object who's getSQL method will return native SQL. The SQL will have 3 bind
     * params. <br/>
     * <br/>
     * Wildcard queries for determining what subject has permissions to view or manage alerts for
     * an eventlog. 3 bind vars for use in Hibernate():
     * <ul>
     * <li><code>subject</code> - subject</li>
     * <li><code>opListViewResources</code> - list of operations for a non-alert Escalatable</li>
     * <li><code>opListManageAlerts</code> - list of operations for alerts</li>
     * </ul>
     */
    public RolePermNativeSQL getRolePermissionNativeSQL(String resourceVar, String eventLogVar,
                                                        final String subjectParam,
                                                        final String opListViewResourcesParam,
                                                        final String opListManageAlertsParam) {
        // The fragment opens with "and exists (", so the caller appends it to an existing WHERE
        // clause over resourceVar and eventLogVar.
        StringBuffer sql = new StringBuffer(" and exists ( ");
        // Event log rows whose type equals this class name are checked against the manage-alerts
        // operation list; all others are checked against the view-resources list.
        final String alertType = AlertFiredEvent.class.getName();

        // First branch: the resource must be a member of some group mapped to a role. Then either
        // its subject_id is the bound subject, or the subject holds that role and the role grants
        // an operation on the resource's type whose name is in the list chosen by the event type.
        sql.append(" select rgrmap.resource_id from EAM_RES_GRP_RES_MAP rgrmap ")
            .append(" join EAM_RESOURCE_GROUP resgrp on rgrmap.resource_group_id = resgrp.id ")
            .append(" join EAM_ROLE_RESOURCE_GROUP_MAP rlmap on rlmap.resource_group_id = resgrp.id ")
            .append(" join EAM_ROLE_OPERATION_MAP romap on romap.role_id = rlmap.role_id ")
            .append(" join EAM_OPERATION oper on romap.operation_id = oper.id ")
            .append(" join EAM_SUBJECT_ROLE_MAP srmap on srmap.role_id = rlmap.role_id ")
            .append(" where rgrmap.resource_id = ").append(resourceVar).append(".id ")
            .append(" and (").append(resourceVar).append(".subject_id = :").append(subjectParam)
            .append(" or (srmap.subject_id = :").append(subjectParam)
            .append(" and ").append(resourceVar).append(".resource_type_id = oper.resource_type_id ")
            .append(" and ((").append(eventLogVar).append(".type != '").append(alertType)
            .append("' ")
            .append(" and oper.name in (:").append(opListViewResourcesParam)
            .append(")) ")
            .append(" or (").append(eventLogVar).append(".type = '").append(alertType)
            .append("' ")
            .append(" and oper.name in (:").append(opListManageAlertsParam)
            .append("))))) ");
        // groups owned by the subject that are not in the root resource group
        sql.append(" union all ")
            .append(" select privgrp.id from EAM_RESOURCE privgrp ")
            .append(" where privgrp.resource_type_id = ").append(AuthzConstants.authzGroup)
            .append(" and privgrp.fsystem = ").append(_falseToken)
            .append(" and privgrp.subject_id = :").append(subjectParam)
            .append(" and privgrp.id = ").append(resourceVar).append(".id ")
            .append(" and not exists (select resource_id from EAM_RES_GRP_RES_MAP ")
            .append(" where resource_id = privgrp.id ")
            .append(" and resource_group_id = ").append(AuthzConstants.rootResourceGroupId)
            .append(")) ");
        // The returned object captures the SQL and the three parameter names; bindParams must be
        // applied to a query built from getSQL, or its named parameters stay unbound.
        return new RolePermNativeSQL() {
            private final String _subjectParam = subjectParam;
            private final String _opListViewResourcesParam = opListViewResourcesParam;
            private final String _opListManageAlertsParam = opListManageAlertsParam;

            public String getSQL() {
                return sql.toString();
            }

            public Query bindParams(Query q, AuthzSubject subject, List viewResourcesOperations,
                                    List manageAlertOperations) {
                // The subject parameter appears several times in the SQL; binding it once by name
                // fills every occurrence.
                q.setParameter(_subjectParam, subject.getId());
                q.setParameterList(_opListViewResourcesParam, viewResourcesOperations);
                q.setParameterList(_opListManageAlertsParam, manageAlertOperations);
                return q;
            }
        };
    }

    /**
     * Builds alert HQL with optional filters, each appended as "... and ", so the fixed time-range
     * clause always follows. Named parameters begin, end, priority, subj and ops must be bound,
     * and subj 0 passes every resource. Example: count true and groupId 5 give "select count(a)
     * from Alert a ... where r.resourceType is not null and exists (... rg.group.id = 5) and
     * a.ctime between ...". The ids are written into the text as numbers.
     */
    public String getAlertsHQL(boolean inEscalation, boolean notFixed, Integer groupId,
                               Integer resourceId, Integer alertDefId, boolean count) {
        return "select " + (count ? "count(a)" : "a") + " from " +
               (inEscalation ? "EscalationState es, " : "") + "Alert a "
               + "join a.alertDefinition d join d.resource r " +
               "where r.resourceType is not null and " +
               (groupId == null ? "" : "exists (select rg from r.groupBag rg where rg.group.id = " +
                                       groupId + ") and ") +
               (resourceId == null ? "" : "r.id = " + resourceId + " and ") +
               "a.ctime between :begin and :end and " + (notFixed ? " a.fixed = false and " : "") +
               (alertDefId == null ? "" : "d.id = " + alertDefId + " and ") +
               // Priority is equal or greater
               "d.priority >= :priority " +
               (inEscalation ? "and a.id = es.alertId and es.alertDefinitionId = d.id " : "") +
               "and ( :subj = 0 or r.owner.id = :subj or " +
               "exists (select mem from r.groupBag mem " + "join mem.group rg " +
               "join rg.roles rl " + "join rl.operations o " + "join rl.subjects s "               +
               "where s.id = :subj and o.name in (:ops) and " +
               "r.resourceType = o.resourceType) " + ") ";
    }

    /**
     * The hibernate query must have named parameters: subj, priority, ops
     */
    public String getAlertDefsHQL() {
        // Has the same permission test as getAlertsHQL but no time or id filters: subj 0 skips the
        // ownership and role tests, and ops is bound as a collection to the in list.
        return "select d from AlertDefinition d " + 
               "join d.resource r " + 
               "where r.resourceType is not null and " + 
               // Priority is equal or greater
               "d.priority >= :priority " + 
               "and ( :subj = 0 or r.owner.id = :subj or " +            // root user check
               "exists (select mem from r.groupBag mem " +
               "join mem.group rg " +
               "join rg.roles rl " + 
               "join rl.operations o " +
               "join rl.subjects s " + 
               "where s.id = :subj and o.name in (:ops) and " + 
               "r.resourceType = o.resourceType) " + 
               ") ";
    }

    /**
     * Group alert HQL with named parameters begin, end, priority, subj and a single op. The group
     * and definition filters are optional. Access comes from owning the group's resource, from a
     * role of the group that grants op on that resource's type, or from membership in the role
     * with id 0; there is no subj 0 bypass here.
     */
    public String getGroupAlertsHQL(boolean inEscalation, boolean notFixed, Integer groupId,
                                    Integer galertDefId) {
        return "select a from " + (inEscalation ? "EscalationState es, " : "") + "GalertLog a "  +
               "join a.alertDef d join d.group g join g.resource r where " +
               (groupId!=null? " g.id = " + groupId + " and " : "") +
               "a.timestamp between :begin and :end " +
               (notFixed ? " and a.fixed = false " : "") +
               (galertDefId==null ? "" :"and d.id = " + galertDefId + " ") +
               // Priority is equal or greater
               "and d.severityEnum >= :priority " +
               (inEscalation ? "and a.id = es.alertId and es.alertDefinitionId = d.id " : "") + 
               "and ( r.owner.id = :subj or " + "exists (select rl from g.roles rl " +
               "             join rl.operations o " + "             join rl.subjects s " +
               "             where s.id = :subj and o.name = :op and " +
               "r.resourceType = o.resourceType ) or " +
               // Hardcode to HHQ Admin role
               "exists (select rl from Role rl join rl.subjects s where rl.id = 0 and s.id = :subj)" +
               " )";
    }

    /**
     * Group alert definitions filtered by the priority, subj and op parameters. The inner join on
     * d.escalation leaves out definitions with no escalation. Access requires owning the group's
     * resource, or a role, reached through a group containing that resource, that grants op on its
     * type.
     */
    public String getGroupAlertDefsHQL() {
        return "select d from GalertDef d " + "join d.group g " +
                "join d.escalation e " + "join g.resource r " +
                "where d.severityEnum >= :priority " +
                "and( r.owner.id = :subj   " +
                "or exists (select mem from r.groupBag mem " +
                "             join mem.group rg " +
                "             join rg.roles rl " +
                "             join rl.operations o " +
                "             join rl.subjects s " +
                "             where s.id = :subj and o.name = :op and " +
                "             r.resourceType = o.resourceType ) )";
    }

    /**
     * Native SQL fragment, beginning with a JOIN, that limits resVar to resources reached from the
     * bound resource along containment edges which the subject owns or reaches through a role and
     * group granting one of the operations. includeDescendants changes the distance test from = to
     * >=; for example, distance 1 then matches children and every deeper descendant.
     */
    public EdgePermCheck makePermCheckSql(final String subjParam, String resVar,
                                          final String resParam, final String distParam,
                                          final String opsParam, boolean includeDescendants) {
        final String oper = (includeDescendants) ? ">=" : "=";
        final Integer cId = AuthzConstants.RELATION_CONTAINMENT_ID;
        final String resId = resVar + ".id";
        final String resSubjId = resVar + ".subject_id";
        final String resResTypeId = resVar + ".resource_type_id";

        // Parameter names are written in as ":name" placeholders; the returned EdgePermCheck binds
        // them in addQueryParameters.
        final String sql = new StringBuilder()
            .append(" JOIN EAM_RESOURCE_EDGE edge")
            .append(" ON edge.TO_ID = ").append(resId)
            .append(" WHERE (edge.FROM_ID = :").append(resParam)
            .append(" AND edge.distance ").append(oper).append(" :").append(distParam)
            .append(" AND edge.rel_id = ").append(cId)
            .append(" AND (").append(resSubjId).append(" = :").append(subjParam)
            .append(" OR EXISTS (")
            .append("SELECT 1 FROM EAM_RESOURCE_GROUP grp")
            .append(" JOIN EAM_RES_GRP_RES_MAP gmap")
            .append(" on ").append(" gmap.resource_group_id = grp.id")
            .append(" JOIN EAM_ROLE_RESOURCE_GROUP_MAP rrgm")
            .append(" on ").append(" grp.id = rrgm.resource_group_id")
            .append(" JOIN EAM_SUBJECT_ROLE_MAP srm")
            .append(" on ").append(" rrgm.role_id = srm.role_id")
            .append(" AND ").append(" srm.subject_id = :").append(subjParam)
            .append(" JOIN EAM_ROLE_OPERATION_MAP rom on rom.role_id = rrgm.role_id")
            .append(" JOIN EAM_OPERATION oper")
            .append(" on ").append(" oper.id = rom.operation_id AND oper.name in (:").append(opsParam).append(")")
            .append(" WHERE ")
            .append(" gmap.resource_id = ").append(resId)
            .append(" AND oper.resource_type_id = ").append(resResTypeId)
            .append(")))").toString();
        
        return new EdgePermCheck(sql, subjParam, resVar, resParam, distParam, opsParam) {
            // Binds the subject id and distance as integers, ops as a list and the resource
            // itself; all four names must appear in the fragment.
            public Query addQueryParameters(Query q, AuthzSubject subject, Resource r,
                                            int distance, List ops) {
                return q.setInteger(getSubjectParam(), subject.getId().intValue())
                    .setInteger(getDistanceParam(), distance)
                    .setParameterList(getOpsParam(), ops)
                    .setParameter(getResourceParam(), r);
            }
        };
    }

    /**
     * HQL form of the same edge check, navigating toEdges and groupBag instead of joining tables;
     * parameters are bound the same way.
     */
    public EdgePermCheck makePermCheckHql(final String subjectParam, final String resourceVar,
                                          final String resourceParam, final String distanceParam,
                                          final String opsParam, boolean includeDescendants) {

        final String oper = (includeDescendants) ? ">=" : "=";
        final Integer cId = AuthzConstants.RELATION_CONTAINMENT_ID;

        final String sql = "join " + resourceVar + ".toEdges _e join _e.from _fromResource " +
                           "where   _fromResource = :" + resourceParam + "  and _e.distance " +
                           oper + " :" + distanceParam + "  and _e.relation.id = " + cId +

                           "  and (" + resourceVar + ".owner.id = :" + subjectParam +

                           "     or exists (     select _mem from " + resourceVar +
                           ".groupBag _mem      join _mem.group _rg      join _rg.roles _rl      join _rl.operations _o " +
                           "     join  _rl.subjects _s      where _s.id = :" + subjectParam +
                           "       and _o.name in (:" + opsParam + ")       and " +
                           resourceVar + ".resourceType = _o.resourceType   )  ) ";

        return new EdgePermCheck(sql, subjectParam, resourceVar, resourceParam, distanceParam,
            opsParam) {

            public Query addQueryParameters(Query q, AuthzSubject subject, Resource r,
                                            int distance, List ops) {
                return q.setInteger(getSubjectParam(), subject.getId().intValue())
                    .setInteger(getDistanceParam(), distance)
                    .setParameterList(getOpsParam(), ops)
                    .setParameter(getResourceParam(), r);
            }
        };
    }

    /**
     * Always true in this implementation.
     */
    public boolean hasGuestRole() {
        return true;
    }

    /**
     * Substitutes the subject id for the "?" placeholders of VIEWABLE_RESOURCE; for example,
     * subject 12 gives " AND (res.subject_id = 12 OR EXISTS (... srm.subject_id = 12 ...". The
     * clause begins with AND, carries no fsystem filter, and expects the outer query to alias the
     * resource table as res.
     */
    public String getSQLWhere(Integer subjectId) {
        return StringUtil
            .replace(VIEWABLE_RESOURCE, "?", subjectId.toString());
    }

    /**
     * Looked up by bean name and cast, so a missing bean or one of another type fails at this call
     * rather than at startup.
     */
    public MaintenanceEventManager getMaintenanceEventManager() {
        return (MaintenanceEventManager) Bootstrap.getBean("EEMaintenanceEventManager");
    }

    /**
     * Same by-name lookup and cast as the maintenance manager, with the same failure point.
     */
    public HierarchicalAlertingManager getHierarchicalAlertingManager() {
        return (HierarchicalAlertingManager) Bootstrap.getBean("EEHierarchicalAlertingManager");
    }

    /**
     * Viewable resource ids limited to the platform, server and service types, produced through
     * the default transformer.
     */
    @Override
    public Set<Integer> findViewablePSSResources(AuthzSubject subj) {
        final Collection<ResourceType> types = new ArrayList<>();
        final ResourceManager resourceManager = Bootstrap.getBean(ResourceManager.class);
        types.add(resourceManager.getResourceTypeById(AuthzConstants.authzPlatform));
        types.add(resourceManager.getResourceTypeById(AuthzConstants.authzServer));
        types.add(resourceManager.getResourceTypeById(AuthzConstants.authzService));
        return findViewableResources(subj, types);
    }
}
