// Stand-in for the host's ServerConfigManager: server settings in EAM_CONFIG_PROPS (PROPKEY, PROPVALUE).
package org.hyperic.hq.common.shared;

import java.util.Properties;

import org.hyperic.util.ConfigPropertyException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ServerConfigManager {

    private final JdbcTemplate jdbc;

    public ServerConfigManager(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Every setting, read afresh. */
    public Properties getConfig() throws ConfigPropertyException {
        Properties props = new Properties();
        try {
            jdbc.query("SELECT PROPKEY, PROPVALUE FROM EAM_CONFIG_PROPS", rs -> {
                if (rs.getString(2) != null) {
                    props.setProperty(rs.getString(1), rs.getString(2));
                }
            });
        } catch (DataAccessException e) {
            throw new ConfigPropertyException(e);
        }
        return props;
    }
}
