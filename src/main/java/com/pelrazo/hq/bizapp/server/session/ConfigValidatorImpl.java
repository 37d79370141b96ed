/*
 * Extends the base config validator so that product and response-time config changes also reach
 * response-time collection for service entities. validate runs the inherited validation first,
 * then, for those two config types only, calls updateResponseConfigs. That method works in two
 * passes: it first fetches a merged response-time config for every id, recording null where the
 * fetch fails, and then, for each service id that has a config, calls the response time manager's
 * updateCollection twice, first with false and then with true. A failure in either call is
 * rethrown as InvalidConfigException.
 */
package com.pelrazo.hq.bizapp.server.session;

import com.pelrazo.hq.rt.shared.ResponseTimeManager;

import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.ConfigFetchException;
import org.hyperic.hq.appdef.shared.ConfigManager;
import org.hyperic.hq.appdef.shared.InvalidConfigException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.bizapp.server.session.ConfigValidator;
import org.hyperic.hq.control.shared.ControlManager;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.hq.measurement.shared.TopNManager;
import org.hyperic.hq.measurement.shared.TrackerManager;
import org.hyperic.hq.product.ProductPlugin;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.EncodingException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("eeConfigValidator")
public class ConfigValidatorImpl
    extends org.hyperic.hq.bizapp.server.session.ConfigValidatorImpl
    implements ConfigValidator {


    /**
     * Held only by this subclass; the other managers are handed to the superclass, which owns
     * them.
     */
    private final ResponseTimeManager responseTimeManager;
    @Autowired
    public ConfigValidatorImpl(ConfigManager configManager,
                               MeasurementManager measurementManager,
                               TrackerManager trackerManager, ControlManager controlManager,
                               ResponseTimeManager responseTimeManager, TopNManager topNManager) {
        super(configManager, measurementManager,
              trackerManager, controlManager, topNManager);
        this.responseTimeManager = responseTimeManager;
    }

    @Override
    public void validate(AuthzSubject subject, String type, AppdefEntityID[] ids)
        throws PermissionException,
               EncodingException,
               ConfigFetchException,
               AppdefEntityNotFoundException,
               InvalidConfigException
    {
        // Base validation comes first, so if it throws, no response-time collection update
        // happens.
        super.validate(subject, type, ids);
        // Product and response time configs also update response time collection
        if (type.equals(ProductPlugin.TYPE_PRODUCT) ||
            type.equals(ProductPlugin.TYPE_RESPONSE_TIME))
            updateResponseConfigs(subject, ids);
    }

    private void updateResponseConfigs(AuthzSubject subject, AppdefEntityID[] ids)
        throws EncodingException,       PermissionException,
               InvalidConfigException,  AppdefEntityNotFoundException
    {
        // Index-aligned with ids: responses[i] is the config for ids[i], which the second loop
        // relies on.
        ConfigResponse[] responses = new ConfigResponse[ids.length];

        for (int i = 0; i < ids.length; i++) {
            try {
                // configManager is inherited from the superclass. A ConfigFetchException for one
                // id does not abort the loop; it only leaves that slot null.
                responses[i] = configManager.getMergedConfigResponse(subject,
                                                   ProductPlugin.TYPE_RESPONSE_TIME,
                                                   ids[i],
                                                   true);
            } catch(ConfigFetchException exc) {
                // Leave the response unset; it is skipped below
                responses[i] = null;
            }
        }

        // Now do the update.
        for (int i = 0; i < ids.length; i++) {
            // Entities of any other type are fetched above but skipped here, as are ids whose
            // fetch failed.
            if (ids[i].getType() == AppdefEntityConstants.APPDEF_TYPE_SERVICE &&
                responses[i] != null)
            {
                try {
                    // Both calls run in this order for each id, and if the first one throws, the
                    // second is skipped.
                    responseTimeManager.updateCollection(subject, ids[i],
                                                    responses[i], false);
                    responseTimeManager.updateCollection(subject, ids[i],
                                                    responses[i], true);
                } catch (Exception exc) {
                    // Any exception from either call, checked or unchecked, is wrapped. The
                    // wrapping ends the loop, so ids after this one are not updated.
                    throw new InvalidConfigException(exc.getMessage(), exc);
                }
            }
        }
    }
}
