// Stand-in for the host's UpdateBossImpl: the update check, which posts the request info to the
// update URL (a setting) and keeps the answer in the update status.
package org.hyperic.hq.bizapp.server.session;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;

import javax.sql.DataSource;

import org.hyperic.hq.appdef.shared.PlatformManager;
import org.hyperic.hq.appdef.shared.ServerManager;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.common.server.session.ServerConfigAuditFactory;
import org.hyperic.hq.common.shared.ServerConfigManager;
import org.hyperic.hq.hqu.shared.UIPluginManager;
import org.hyperic.hq.security.ServerKeystoreConfig;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class UpdateBossImpl {

    private final UpdateStatusDAO updateDAO;
    private final ServerConfigManager serverConfigManager;
    private final PlatformManager platformManager;
    private final DataSource dataSource;
    private final String updateNotifyUrl;

    public UpdateBossImpl(UpdateStatusDAO updateDAO, ServerConfigManager serverConfigManager,
                          PlatformManager platformManager, ServerManager serverManager, ServiceManager serviceManager,
                          UIPluginManager uiPluginManager, ServerConfigAuditFactory serverConfigAuditFactory,
                          DataSource dataSource, String updateNotifyUrl, ServerKeystoreConfig serverKeystoreConfig,
                          boolean acceptUnverifiedCertificates) {
        // Only these five arguments are kept; the other managers, the audit factory, the keystore
        // config and the certificate flag are dropped, unlike in the host's class, so the check
        // below connects with the JVM's default TLS trust.
        this.updateDAO = updateDAO;
        this.serverConfigManager = serverConfigManager;
        this.platformManager = platformManager;
        this.dataSource = dataSource;
        this.updateNotifyUrl = updateNotifyUrl;
    }

    /** The server's guid (setting SERVER_GUID), its update mode, platform count and database. */
    protected Properties getRequestInfo(UpdateStatus status) {
        Properties props = new Properties();
        Connection c = DataSourceUtils.getConnection(dataSource);
        try {
            props.setProperty("guid", serverConfigManager.getConfig().getProperty("SERVER_GUID", ""));
            props.setProperty("upMode", String.valueOf(status.getMode()));
            props.setProperty("platforms", String.valueOf(platformManager.getPlatformCount()));
            DatabaseMetaData md = c.getMetaData();
            props.setProperty("db", md.getDatabaseProductName() + " " + md.getDatabaseProductVersion());
        } catch (Exception e) {
            throw new SystemException("Could not gather the update request info", e);
        } finally {
            DataSourceUtils.releaseConnection(c, dataSource);
        }
        return props;
    }

    /** Posts the request info, form-encoded, to the update URL and keeps the answer as the report. */
    public String fetchReport() {
        UpdateStatus status = updateDAO.get();
        Properties req = getRequestInfo(status);
        StringBuilder body = new StringBuilder();
        for (String key : req.stringPropertyNames()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(req.getProperty(key), StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(updateNotifyUrl).toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                status.setReport(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new SystemException("Update check at " + updateNotifyUrl + " failed", e);
        }
        return status.getReport();
    }
}
