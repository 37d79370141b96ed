// Stand-in for the host's JDBC helper: hands out connections of the server's DataSource and
// closes JDBC objects quietly.
package org.hyperic.util.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DBUtil {

    private static final Log log = LogFactory.getLog(DBUtil.class);

    private final DataSource dataSource;

    public DBUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** A connection of the running transaction when there is one, else a new one. */
    public Connection getConnection() throws SQLException {
        return DataSourceUtils.getConnection(dataSource);
    }

    public static String getBooleanValue(boolean value, Connection conn) {
        return value ? "true" : "false";
    }

    public static void closeResultSet(Object ctx, ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                log.warn(ctx + ": closing a result set failed", e);
            }
        }
    }

    public static void closeStatement(Object ctx, Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                log.warn(ctx + ": closing a statement failed", e);
            }
        }
    }

    /** Gives the connection back: a transaction's connection stays open until it ends. */
    public static void closeConnection(Object ctx, Connection conn) {
        if (conn != null) {
            try {
                if (!DataSourceUtils.isConnectionTransactional(conn, currentDataSource())) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.warn(ctx + ": closing a connection failed", e);
            }
        }
    }

    public static void closeJDBCObjects(Object ctx, Connection conn, Statement stmt, ResultSet rs) {
        closeResultSet(ctx, rs);
        closeStatement(ctx, stmt);
        closeConnection(ctx, conn);
    }

    private static DataSource currentDataSource() {
        return org.hyperic.hq.context.Bootstrap.getBean(DataSource.class);
    }

    /** Moves a forward-only result set past the rows of the pages before pc's page. */
    public static void seek(ResultSet rs, org.hyperic.util.pager.PageControl pc) throws SQLException {
        for (int skip = pc.getPagesize() > 0 ? pc.getPagenum() * pc.getPagesize() : 0; skip > 0 && rs.next(); skip--) {
        }
    }
}
