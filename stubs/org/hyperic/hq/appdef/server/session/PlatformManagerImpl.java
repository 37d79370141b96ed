// Stand-in for the host's PlatformManagerImpl: platforms in EAM_PLATFORM with their resource
// (type 301, INSTANCE_ID = platform id) and interfaces (EAM_IP).
package org.hyperic.hq.appdef.server.session;

import java.util.Iterator;

import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.Ip;
import org.hyperic.hq.appdef.shared.AgentManager;
import org.hyperic.hq.appdef.shared.AppdefDuplicateFQDNException;
import org.hyperic.hq.appdef.shared.AppdefDuplicateNameException;
import org.hyperic.hq.appdef.shared.CPropManager;
import org.hyperic.hq.appdef.shared.IpValue;
import org.hyperic.hq.appdef.shared.PlatformManager;
import org.hyperic.hq.appdef.shared.PlatformNotFoundException;
import org.hyperic.hq.appdef.shared.PlatformValue;
import org.hyperic.hq.appdef.shared.ServerManager;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.appdef.shared.UpdateException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.AuthzConstants;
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
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class PlatformManagerImpl implements PlatformManager {

    private final ResourceManager resourceManager;
    private final PlatformDAO platformDAO;
    private final ZeventEnqueuer zeventManager;

    /**
     * Keeps only the resource manager, the platform DAO and the zevent queue, and ignores the
     * other collaborators that Hyperic's PlatformManagerImpl keeps and uses, so nothing in this
     * stub checks permissions or writes audit entries.
     */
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
        this.resourceManager = resourceManager;
        this.platformDAO = platformDAO;
        this.zeventManager = zeventManager;
    }

    /**
     * Saves the platform, its interfaces and its resource, whose prototype is the resource of the
     * platform type; ResourceCreatedZevent follows the commit.
     */
    public Platform createPlatform(AuthzSubject subject, PlatformValue pValue, Agent agent) {
        // This stub saves the platform without a permission check or a duplicate name or FQDN
        // check, unlike Hyperic's createPlatform, which makes them first.
        Platform p = new Platform();
        p.setName(pValue.getName());
        p.setFqdn(pValue.getFqdn());
        p.setAgent(agent);
        platformDAO.save(p);
        for (IpValue ip : pValue.getIpValues()) {
            p.getIps().add(new Ip(p, ip.getAddress(), ip.getNetmask(), ip.getMACAddress()));
        }
        p.setResource(resourceManager.createResource(subject,
            resourceManager.getResourceTypeById(AuthzConstants.authzPlatform),
            resourceManager.findResourcePrototypeByName(pValue.getPlatformTypeName()), p.getId(),
            pValue.getName(), false, null));
        platformDAO.save(p);
        zeventManager.enqueueEventAfterCommit(new ResourceCreatedZevent(subject, p.getEntityId()));
        return p;
    }

    public Platform findPlatformById(Integer id) throws PlatformNotFoundException {
        Platform p = platformDAO.get(id);
        if (p == null) {
            throw new PlatformNotFoundException("Platform " + id + " not found");
        }
        return p;
    }

    public int getPlatformCount() {
        return platformDAO.getPlatformCount().intValue();
    }

    /** Takes name, fqdn and the interfaces from the value. */
    public Platform updatePlatformImpl(AuthzSubject subject, PlatformValue existing)
        throws UpdateException, PermissionException, AppdefDuplicateNameException,
               PlatformNotFoundException, AppdefDuplicateFQDNException, ApplicationException {
        // This stub never throws the declared permission or duplicate name and FQDN exceptions
        // because it checks none of them, unlike Hyperic's updatePlatformImpl.
        Platform p = findPlatformById(existing.getId());
        p.setName(existing.getName());
        p.setFqdn(existing.getFqdn());
        if (p.getResource() != null) {
            p.getResource().setName(existing.getName());
        }
        p.getIps().clear();
        platformDAO.getSession().flush();
        for (IpValue ip : existing.getIpValues()) {
            p.getIps().add(new Ip(p, ip.getAddress(), ip.getNetmask(), ip.getMACAddress()));
        }
        platformDAO.save(p);
        return p;
    }

    /** Removes the platform, its interfaces and its resource. */
    public void removePlatform(AuthzSubject subject, Platform platform)
        throws PlatformNotFoundException, PermissionException, VetoException {
        Resource r = platform.getResource();
        if (platform.getAgent() != null) {
            platform.getAgent().getPlatforms().remove(platform);
        }
        platformDAO.remove(platform);
        if (r != null) {
            resourceManager.removeResource(subject, r);
        }
    }

    public Ip addIp(Platform platform, String address, String netmask, String macAddress) {
        Ip ip = new Ip(platform, address, netmask, macAddress);
        platform.getIps().add(ip);
        platformDAO.save(platform);
        return ip;
    }

    /** Sets netmask and MAC of the platform's interface with the address; null when there is none. */
    public Ip updateIp(Platform platform, String address, String netmask, String macAddress) {
        for (Ip ip : platform.getIps()) {
            if (ip.getAddress().equals(address)) {
                ip.setNetmask(netmask);
                ip.setMacAddress(macAddress);
                return ip;
            }
        }
        return null;
    }

    /** Removes the platform's interfaces with the address. */
    public void removeIp(Platform platform, String address, String netmask, String macAddress) {
        for (Iterator<Ip> it = platform.getIps().iterator(); it.hasNext();) {
            if (it.next().getAddress().equals(address)) {
                it.remove();
            }
        }
    }
}
