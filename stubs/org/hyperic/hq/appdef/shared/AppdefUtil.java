// Stand-in for the host's AppdefUtil: appdef ids of authz resources.
package org.hyperic.hq.appdef.shared;

import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.AuthzConstants;

public final class AppdefUtil {

    private AppdefUtil() {
    }

    /** The appdef entity of a platform, server, service, application, group or policy resource. */
    public static AppdefEntityID newAppdefEntityId(Resource resource) {
        Integer typeId = resource.getResourceType().getId();
        int type;
        if (AuthzConstants.authzPlatform.equals(typeId)) {
            type = AppdefEntityConstants.APPDEF_TYPE_PLATFORM;
        } else if (AuthzConstants.authzServer.equals(typeId)) {
            type = AppdefEntityConstants.APPDEF_TYPE_SERVER;
        } else if (AuthzConstants.authzService.equals(typeId)) {
            type = AppdefEntityConstants.APPDEF_TYPE_SERVICE;
        } else if (AuthzConstants.authzApplication.equals(typeId)) {
            type = AppdefEntityConstants.APPDEF_TYPE_APPLICATION;
        } else if (AuthzConstants.authzGroup.equals(typeId)) {
            type = AppdefEntityConstants.APPDEF_TYPE_GROUP;
        } else if (AuthzConstants.authzPolicy.equals(typeId)) {
            type = AppdefEntityConstants.APPDEF_TYPE_POLICY;
        } else {
            throw new IllegalArgumentException(resource + " is no appdef resource");
        }
        return new AppdefEntityID(type, resource.getInstanceId());
    }
}
