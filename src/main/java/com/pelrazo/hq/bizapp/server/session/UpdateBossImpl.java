/*
 * Extends the base update boss so that the properties sent with an update-status request also
 * carry license details. The Spring constructor receives the base collaborators plus a
 * LicenseManager, hands everything but the license manager to the superclass, and keeps that
 * manager for getRequestInfo. @Primary makes this bean the one chosen when the base update boss
 * type is injected and several candidates match, and @Transactional wraps its public methods in
 * transactions.
 */
package com.pelrazo.hq.bizapp.server.session;

import com.pelrazo.hq.license.LicenseManager;

import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.hyperic.hq.appdef.shared.PlatformManager;
import org.hyperic.hq.appdef.shared.ServerManager;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.bizapp.server.session.UpdateStatus;
import org.hyperic.hq.bizapp.server.session.UpdateStatusDAO;
import org.hyperic.hq.common.server.session.ServerConfigAuditFactory;
import org.hyperic.hq.common.shared.ServerConfigManager;
import org.hyperic.hq.hqu.shared.UIPluginManager;
import org.hyperic.hq.security.ServerKeystoreConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("EEUpdateBoss")
@Transactional
@Primary
public class UpdateBossImpl extends org.hyperic.hq.bizapp.server.session.UpdateBossImpl {

    /**
     * Source of the license entries merged into each request; set once by the constructor.
     */
    private LicenseManager licenseManager;

    @Autowired
    public UpdateBossImpl(UpdateStatusDAO updateDAO, ServerConfigManager serverConfigManager,
                          PlatformManager platformManager, ServerManager serverManager, ServiceManager serviceManager,
                          UIPluginManager uiPluginManager, ServerConfigAuditFactory serverConfigAuditFactory,
                          @Qualifier("dataSource") DataSource dataSource,
                          @Value("#{tweakProperties['hq.updateNotify.url'] }") String updateNotifyUrl,
                          ServerKeystoreConfig serverKeystoreConfig, LicenseManager licenseManager,
                          @Value("#{securityProperties['accept.unverified.certificates']}") boolean acceptUnverifiedCertificates) {
        super(updateDAO, serverConfigManager, platformManager, serverManager, serviceManager, uiPluginManager,
                serverConfigAuditFactory, dataSource, updateNotifyUrl, serverKeystoreConfig,
                acceptUnverifiedCertificates);
        this.licenseManager = licenseManager;
    }

    @Override
    protected Properties getRequestInfo(UpdateStatus status) {
        // Base properties are built first, so a license key equal to one of their keys replaces
        // the base value.
        Properties props = super.getRequestInfo(status);

        Map<String, Object> lProps = licenseManager.getLicenseInfo();
        for (Map.Entry<String, Object> ent : lProps.entrySet()) {
            // Properties is filled with strings here, so each license value is converted with
            // toString; for example an Integer 25 is stored as "25".
            props.put(ent.getKey(), ent.getValue().toString());
        }
        return props;
    }

}
