/*
 * Extends the base platform manager so that removing or updating a platform, and adding, changing
 * or removing its IPs, also queue license events through enqueueEventAfterCommit. Each override
 * reads the platform value before delegating to the superclass. For updates it reads the value
 * again afterwards and hands both values to a PlatformUpdatedZEvent. Removal needs only the value
 * from before deletion. The real work stays in the superclass; this class only brackets those
 * calls with event queuing.
 */
package com.pelrazo.hq.appdef.server.session;

import com.pelrazo.hq.license.DecrementPlatformCountZEvent;
import com.pelrazo.hq.license.PlatformUpdatedZEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.appdef.Ip;
import org.hyperic.hq.appdef.server.session.AgentDAO;
import org.hyperic.hq.appdef.server.session.ApplicationDAO;
import org.hyperic.hq.appdef.server.session.ConfigResponseDAO;
import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.server.session.PlatformDAO;
import org.hyperic.hq.appdef.server.session.PlatformTypeDAO;
import org.hyperic.hq.appdef.server.session.ServerDAO;
import org.hyperic.hq.appdef.server.session.ServiceDAO;
import org.hyperic.hq.appdef.shared.AgentManager;
import org.hyperic.hq.appdef.shared.AppdefDuplicateFQDNException;
import org.hyperic.hq.appdef.shared.AppdefDuplicateNameException;
import org.hyperic.hq.appdef.shared.CPropManager;
import org.hyperic.hq.appdef.shared.PlatformNotFoundException;
import org.hyperic.hq.appdef.shared.PlatformValue;
import org.hyperic.hq.appdef.shared.ServerManager;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.appdef.shared.UpdateException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.PermissionManager;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.VetoException;
import org.hyperic.hq.common.server.session.ResourceAuditFactory;
import org.hyperic.hq.common.shared.AuditManager;
import org.hyperic.hq.measurement.shared.SRNManager;
import org.hyperic.hq.zevents.ZeventEnqueuer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see org.hyperic.hq.appdef.server.session.PlatformManagerImpl
 * Enterprise platform manager that raises license events when platforms
 * are removed or updated.
 */
@Service("EEPlatformManager")
@Primary
@Transactional
public class PlatformManagerImpl extends org.hyperic.hq.appdef.server.session.PlatformManagerImpl {


    private final Log log = LogFactory.getLog(PlatformManagerImpl.class
        .getName());
    /**
     * This is the same DAO passed to the superclass. It is used here to load the stored platform
     * before an update.
     */
    private final PlatformDAO platformDAO;
    /**
     * This is the same enqueuer passed to the superclass. Every override in this class uses it to
     * queue its license event.
     */
    private final ZeventEnqueuer zeventManager;
    
    @Autowired
    public PlatformManagerImpl(PlatformTypeDAO platformTypeDAO, PermissionManager permissionManager,
                               AgentDAO agentDAO, ServerManager serverManager,
                               CPropManager cpropManager, ResourceManager resourceManager,
                               ResourceGroupManager resourceGroupManager,
                               AuthzSubjectManager authzSubjectManager,
                               ServiceManager serviceManager, ApplicationDAO applicationDAO,
                               ConfigResponseDAO configResponseDAO, PlatformDAO platformDAO,
                               ServerDAO serverDAO, ServiceDAO serviceDAO,
                               AuditManager auditManager, AgentManager agentManager,
                               ZeventEnqueuer zeventManager, SRNManager srnManager,
                               ResourceAuditFactory resourceAuditFactory) {
        // The superclass receives every dependency; only platformDAO and zeventManager are also
        // stored here.
        super(platformTypeDAO, permissionManager, agentDAO, serverManager, cpropManager,
            resourceManager, resourceGroupManager, authzSubjectManager, serviceManager,
            applicationDAO, configResponseDAO, platformDAO, serverDAO, serviceDAO,
            auditManager, agentManager, zeventManager, srnManager, resourceAuditFactory);
        this.platformDAO = platformDAO;
        this.zeventManager = zeventManager;
    }
    
    /**
     * Delete a platform along with all associated resources
     * @param subject The subject performing the operation
     * @param platform the platform to delete
     */
    @Override
    public void removePlatform(AuthzSubject subject, Platform platform) throws PlatformNotFoundException, PermissionException, VetoException {
        // The event is built before the superclass call because the platform value has to be read
        // while the platform still exists, and the next call deletes it.
        zeventManager.enqueueEventAfterCommit(
            new DecrementPlatformCountZEvent(platform.getPlatformValue()));
        super.removePlatform(subject, platform);
    }
    
    /**
     * 
     * @see org.hyperic.hq.appdef.server.session.PlatformManagerImpl#updatePlatformImpl
     */
    @Override
    public Platform updatePlatformImpl(AuthzSubject subject, PlatformValue existing)
        throws UpdateException, PermissionException, AppdefDuplicateNameException,
               PlatformNotFoundException, AppdefDuplicateFQDNException, ApplicationException {
        
        // The stored platform is loaded by the id of the incoming value, and its value is taken
        // before the superclass applies existing. This lets the event pair the prior state with
        // the result.
        Platform old = platformDAO.findById(existing.getId());
        PlatformValue oldVal = old.getPlatformValue();
        
        // The superclass validates and persists the update and may throw any of the declared
        // exceptions. If it does, no event is queued, since queuing only happens after this call
        // returns.
        Platform updated = super.updatePlatformImpl(subject, existing);
        PlatformValue updatedVal = updated.getPlatformValue();
        // One event is queued per update, carrying both values so a listener can compare them.
        zeventManager.enqueueEventAfterCommit(
            new PlatformUpdatedZEvent(oldVal, updatedVal));
        return updated;
    }
    /**
     * Add an IP to the platform.  Updates to a Platform are done on the
     * whole Platform/PlatformValue object, so this method raises an update
     * event for the added IP.
     */
    @Override
    public Ip addIp(Platform platform, String address, String netmask, String macAddress) {
        // The value is taken before the IP is added. The same platform object is read again after
        // the superclass call to get the result.
        PlatformValue oldVal = platform.getPlatformValue();
        Ip ip = super.addIp(platform, address, netmask, macAddress);
        PlatformValue updatedVal = platform.getPlatformValue();
        // The event is queued only when the superclass returns normally. An exception from addIp
        // leaves nothing queued.
        zeventManager.enqueueEventAfterCommit(
            new PlatformUpdatedZEvent(oldVal, updatedVal));
        return ip;
    }
    
    @Override
    public Ip updateIp(Platform platform, String address, String netmask, String macAddress) {
        // This follows the same before-and-after pattern as addIp, around the superclass's update
        // of an IP.
        PlatformValue oldVal = platform.getPlatformValue();
        Ip ip = super.updateIp(platform, address, netmask, macAddress);
        PlatformValue updatedVal = platform.getPlatformValue();
        zeventManager.enqueueEventAfterCommit(
            new PlatformUpdatedZEvent(oldVal, updatedVal));
        return ip;
    }
    
    @Override
    public void removeIp(Platform platform, String address, String netmask, String macAddress) {
        // This follows the same pattern. The method returns nothing, so the queued event is the
        // only record of the change it hands on.
        PlatformValue oldVal = platform.getPlatformValue();
        super.removeIp(platform, address, netmask, macAddress);
        PlatformValue updatedVal = platform.getPlatformValue();
        zeventManager.enqueueEventAfterCommit(
            new PlatformUpdatedZEvent(oldVal, updatedVal));
    }
}
