/*
 * Builds the SQL that selects ids of non-system resources of one named type whose instance id
 * matches a given expression and that the subject either owns or can reach through a role granting
 * the named operation. The text replaces the superclass version and is built fresh on each call,
 * after a short-lived connection supplies the database's false literal.
 */
package com.pelrazo.hq.appdef.server.session;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.SessionFactory;
import org.hyperic.util.jdbc.DBUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository("eeAppdefStatDAO")
@Primary
public class AppdefStatDAO extends org.hyperic.hq.appdef.server.session.AppdefStatDAO {
    
    @Autowired
    public AppdefStatDAO(JdbcTemplate jdbcTemplate, SessionFactory sessionFactory) {
        super(jdbcTemplate, sessionFactory);
    }
    
    @Override
    protected String getResourceTypeSQL(String instanceId, Integer subjectId,
                                        String resType, String op) throws SQLException {
        String fsystem;
        // The connection is opened only to ask DBUtil for the false value in this database's form.
        // Try-with-resources closes it before any SQL is built.
        try (Connection conn = jdbcTemplate.getDataSource().getConnection()) {
            fsystem = DBUtil.getBooleanValue(false, conn);
        }
        StringBuffer sql = new StringBuffer(
            "SELECT RES.ID FROM EAM_RESOURCE RES, EAM_RESOURCE_TYPE RT ")
            .append("WHERE ")
            .append(instanceId)
            .append(" = RES.INSTANCE_ID AND RES.FSYSTEM = ")
            .append(fsystem)
            .append(" AND RES.RESOURCE_TYPE_ID = RT.ID")
            .append(" AND RT.NAME = '")
            .append(resType).append("'")
            .append(" AND (RES.SUBJECT_ID = ")
            .append(subjectId )
            .append(" OR EXISTS (SELECT OP.* FROM EAM_OPERATION OP, EAM_SUBJECT_ROLE_MAP SRM,")
            .append(" EAM_ROLE_OPERATION_MAP ROM, EAM_ROLE_RESOURCE_GROUP_MAP RGM WHERE ")
            .append("SRM.SUBJECT_ID = ")
            .append(subjectId)
            .append(" AND SRM.ROLE_ID = ROM.ROLE_ID AND ROM.ROLE_ID = ");
        sql.append("RGM.ROLE_ID AND ROM.OPERATION_ID = OP.ID AND OP.NAME = '")
           .append(op).append("'")
           .append(" AND (");
        // For group resources, a role's group can match the group itself. For example, a role
        // mapped to group 5 reaches the resource whose INSTANCE_ID is 5, as well as resources that
        // are members of group 5.
        if (resType.equals("covalentAuthzResourceGroup")) {
            sql.append("RGM.RESOURCE_GROUP_ID = RES.INSTANCE_ID OR ");
        }
        
        // The four closing parentheses end, in order, this membership subquery, the "AND (" group,
        // the OR EXISTS subquery and the outer ownership clause.
        sql.append("EXISTS (SELECT * FROM EAM_RES_GRP_RES_MAP RGRM " +
                           "WHERE RGRM.RESOURCE_ID = RES.ID AND " +
                           "RGRM.RESOURCE_GROUP_ID = RGM.RESOURCE_GROUP_ID))))");
        if (log.isDebugEnabled())
            log.debug("Return ResourceTypeSQL: " + sql);
        return sql.toString();
    }

}
