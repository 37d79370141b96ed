// Stand-in for the host's ProductBoss: the config schemas of the product plugins (EAM_PLUGIN_CONFIG_OPTION).
package org.hyperic.hq.bizapp.shared;

import java.util.HashMap;
import java.util.Map;

import org.hyperic.hq.product.PluginNotFoundException;
import org.hyperic.util.config.ConfigOption;
import org.hyperic.util.config.ConfigSchema;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ProductBoss {

    private final JdbcTemplate jdbc;

    public ProductBoss(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The plugin's schema of that config type ("product", "measurement", "control"), keyed by prototype name. */
    public Map<String, ConfigSchema> getConfigSchemas(String prototypeName, String configType)
        throws PluginNotFoundException {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM EAM_PLUGIN_CONFIG_OPTION WHERE PROTO_NAME = ?",
                                        Integer.class, prototypeName);
        if (n == 0) {
            throw new PluginNotFoundException("no plugin for " + prototypeName);
        }
        ConfigSchema schema = new ConfigSchema();
        jdbc.query("SELECT NAME, DEFAULT_VALUE FROM EAM_PLUGIN_CONFIG_OPTION WHERE PROTO_NAME = ? AND CONFIG_TYPE = ?"
                   + " ORDER BY NAME", rs -> {
                       schema.addOption(new ConfigOption(rs.getString(1), rs.getString(2)));
                   }, prototypeName, configType);
        Map<String, ConfigSchema> rtn = new HashMap<>();
        rtn.put(prototypeName, schema);
        return rtn;
    }
}
