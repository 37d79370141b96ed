// Stand-in for the host's ServerConfigCache: server settings from EAM_CONFIG_PROPS.
package org.hyperic.hq.common.server.session;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ServerConfigCache {

    private final JdbcTemplate jdbc;

    public ServerConfigCache(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The setting as a boolean, or null when it is not set. */
    public Boolean getBooleanProperty(String key) {
        List<String> values = jdbc.queryForList("SELECT PROPVALUE FROM EAM_CONFIG_PROPS WHERE PROPKEY = ?", String.class, key);
        return values.isEmpty() || values.get(0) == null ? null : Boolean.valueOf(values.get(0).trim());
    }
}
