// Stand-in for the host's IDGeneratorFactory: the next value of a database sequence.
package org.hyperic.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class IDGeneratorFactory {

    private IDGeneratorFactory() {
    }

    public static long getNextId(String ctx, String sequence, DBUtil dbUtil) throws SQLException {
        Connection conn = dbUtil.getConnection();
        try (PreparedStatement ps = conn.prepareStatement("SELECT nextval(?)")) {
            ps.setString(1, sequence.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } finally {
            DBUtil.closeConnection(ctx, conn);
        }
    }
}
