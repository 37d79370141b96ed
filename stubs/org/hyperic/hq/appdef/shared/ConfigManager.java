// Stand-in for the host's ConfigManager: resources' product/measurement/control/responsetime config
// (EAM_RESOURCE_CONFIG) and config validation errors (EAM_CONFIG_VALIDATION).
package org.hyperic.hq.appdef.shared;

import java.util.Arrays;
import java.util.List;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.EncodingException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ConfigManager {

    private final JdbcTemplate jdbc;
    private final ResourceManager resourceManager;

    public ConfigManager(JdbcTemplate jdbc, ResourceManager resourceManager) {
        this.jdbc = jdbc;
        this.resourceManager = resourceManager;
    }

    /**
     * The entity's config of that type laid over the configs it builds on (product under all of them,
     * measurement under responsetime). With required, a type the entity has no config of is refused.
     */
    public ConfigResponse getMergedConfigResponse(AuthzSubject subject, String type, AppdefEntityID id,
                                                  boolean required)
        throws PermissionException, AppdefEntityNotFoundException, ConfigFetchException, EncodingException {
        checkExists(id);
        List<String> layers = "product".equals(type) ? Arrays.asList("product")
            : "responsetime".equals(type) ? Arrays.asList("product", "measurement", type)
            : Arrays.asList("product", type);
        ConfigResponse merged = new ConfigResponse();
        for (String layer : layers) {
            int n = read(id, layer, merged);
            if (n == 0 && required && (layer.equals(type) || layer.equals("product"))) {
                throw new ConfigFetchException("no " + layer + " config for " + id);
            }
        }
        return merged;
    }

    /** Replaces the entity's stored config of that type by the given one. */
    public void setConfigResponse(AuthzSubject subject, AppdefEntityID id, ConfigResponse config, String type,
                                  boolean userManaged, boolean sendConfigEvent)
        throws PermissionException, AppdefEntityNotFoundException, ConfigFetchException, EncodingException {
        checkExists(id);
        jdbc.update("DELETE FROM EAM_RESOURCE_CONFIG WHERE APPDEF_TYPE = ? AND APPDEF_ID = ? AND CONFIG_TYPE = ?",
                    id.getType(), id.getId(), type);
        for (String key : config.getKeys()) {
            jdbc.update("INSERT INTO EAM_RESOURCE_CONFIG (APPDEF_TYPE, APPDEF_ID, CONFIG_TYPE, PROPKEY, PROPVALUE)"
                        + " VALUES (?, ?, ?, ?, ?)", id.getType(), id.getId(), type, key, config.getValue(key));
        }
    }

    public void setValidationError(AuthzSubject subject, AppdefEntityID id, String message) {
        clearValidationError(subject, id);
        jdbc.update("INSERT INTO EAM_CONFIG_VALIDATION (APPDEF_TYPE, APPDEF_ID, MESSAGE) VALUES (?, ?, ?)",
                    id.getType(), id.getId(), message);
    }

    public void clearValidationError(AuthzSubject subject, AppdefEntityID id) {
        jdbc.update("DELETE FROM EAM_CONFIG_VALIDATION WHERE APPDEF_TYPE = ? AND APPDEF_ID = ?",
                    id.getType(), id.getId());
    }

    private void checkExists(AppdefEntityID id) throws AppdefEntityNotFoundException {
        if (resourceManager.findResource(id) == null) {
            throw new AppdefEntityNotFoundException("no entity " + id);
        }
    }

    private int read(AppdefEntityID id, String type, ConfigResponse into) {
        int[] n = {0};
        jdbc.query("SELECT PROPKEY, PROPVALUE FROM EAM_RESOURCE_CONFIG WHERE APPDEF_TYPE = ? AND APPDEF_ID = ?"
                   + " AND CONFIG_TYPE = ?", rs -> {
                       into.setValue(rs.getString(1), rs.getString(2));
                       n[0]++;
                   }, id.getType(), id.getId(), type);
        return n[0];
    }
}
