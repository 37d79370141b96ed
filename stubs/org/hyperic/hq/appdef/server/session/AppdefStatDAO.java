// Stand-in for the host's AppdefStatDAO: the base of the resource statistics DAO.
package org.hyperic.hq.appdef.server.session;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class AppdefStatDAO {

    protected final Log log = LogFactory.getLog(getClass());
    protected final JdbcTemplate jdbcTemplate;
    protected final SessionFactory sessionFactory;

    public AppdefStatDAO(JdbcTemplate jdbcTemplate, SessionFactory sessionFactory) {
        this.jdbcTemplate = jdbcTemplate;
        this.sessionFactory = sessionFactory;
    }

    /** SQL selecting the ids of the resources of type resType with that instance id which the subject may op. */
    protected abstract String getResourceTypeSQL(String instanceId, Integer subjectId, String resType, String op)
        throws SQLException;
}
