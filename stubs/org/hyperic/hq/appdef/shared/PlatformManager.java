// Stand-in for the host's PlatformManager: creating, finding, updating and removing platforms.
package org.hyperic.hq.appdef.shared;

import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.Ip;
import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.VetoException;

public interface PlatformManager {

    Platform createPlatform(AuthzSubject subject, PlatformValue pValue, Agent agent);

    Platform findPlatformById(Integer id) throws PlatformNotFoundException;

    int getPlatformCount();

    Platform updatePlatformImpl(AuthzSubject subject, PlatformValue existing)
        throws UpdateException, PermissionException, AppdefDuplicateNameException,
               PlatformNotFoundException, AppdefDuplicateFQDNException, ApplicationException;

    void removePlatform(AuthzSubject subject, Platform platform)
        throws PlatformNotFoundException, PermissionException, VetoException;

    Ip addIp(Platform platform, String address, String netmask, String macAddress);

    Ip updateIp(Platform platform, String address, String netmask, String macAddress);

    void removeIp(Platform platform, String address, String netmask, String macAddress);
}
