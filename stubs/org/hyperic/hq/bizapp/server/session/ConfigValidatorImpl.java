// Stand-in for the host's ConfigValidatorImpl: validating a config type of some resources reads each one's
// merged config of that type, so a config that can't be read is reported.
package org.hyperic.hq.bizapp.server.session;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.ConfigFetchException;
import org.hyperic.hq.appdef.shared.ConfigManager;
import org.hyperic.hq.appdef.shared.InvalidConfigException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.control.shared.ControlManager;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.hq.measurement.shared.TopNManager;
import org.hyperic.hq.measurement.shared.TrackerManager;
import org.hyperic.util.config.EncodingException;

public class ConfigValidatorImpl implements ConfigValidator {

    protected final ConfigManager configManager;

    public ConfigValidatorImpl(ConfigManager configManager, MeasurementManager measurementManager,
                               TrackerManager trackerManager, ControlManager controlManager, TopNManager topNManager) {
        this.configManager = configManager;
    }

    public void validate(AuthzSubject subject, String type, AppdefEntityID[] ids)
        throws PermissionException, EncodingException, ConfigFetchException, AppdefEntityNotFoundException,
        InvalidConfigException {
        for (AppdefEntityID id : ids) {
            // Only the merged-config read is checked; the other four managers are dropped, unlike
            // the host's class, which checks configs with them.
            configManager.getMergedConfigResponse(subject, type, id, false);
        }
    }
}
