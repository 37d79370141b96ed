/*
 * Generates reports and lists the reports and resource groups a user can run them against. Report
 * lookups go to the injected repository. Which groups are offered depends on whether the report
 * names a resource type. runReport builds one parameter map from the output type, the caller,
 * fixed server values and the compiled report's own properties. It fills the report either
 * straight from a database connection or through a data gatherer, exports it into a new
 * timestamped directory and returns the file's path relative to the application root.
 */
package com.pelrazo.hq.reporting.server.session;

import com.pelrazo.hq.reporting.shared.ReportManager;
import com.pelrazo.hq.reporting.shared.ReportUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.authz.shared.ResourceGroupManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.common.NotFoundException;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.common.shared.ServerConfigManager;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.util.ConfigPropertyException;
import org.hyperic.util.jdbc.DBUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ReportManagerImpl implements ReportManager {

    private Log  log      = LogFactory.getLog(ReportManagerImpl.class);
    private DBUtil             dbUtil  = Bootstrap.getBean(DBUtil.class);
    private ReportRepository   reportRepository;
    private ServerConfigManager serverConfigManager;
    private ResourceGroupManager resourceGroupManager;
    private ResourceManager resourceManager;

    
    @Autowired
    public ReportManagerImpl(DBUtil dbUtil, ReportRepository reportRepository, 
                             ServerConfigManager serverConfigManager, ResourceGroupManager resourceGroupManager, 
                              ResourceManager resourceManager) {
        this.dbUtil = dbUtil;
        this.reportRepository = reportRepository;
        this.serverConfigManager = serverConfigManager;
        this.resourceGroupManager = resourceGroupManager;
        this.resourceManager = resourceManager; 
    }
    
    /**
     * Turns any failure to get a connection into an unchecked SystemException, so callers of
     * runReport see no checked database exception.
     */
    private Connection getConnection() {
        try {
            return dbUtil.getConnection();
        } catch (Exception e) {
            throw new SystemException(e);
        }
    }

    /**
     * A failure to read the config yields an empty Properties, so the base URL parameter in
     * runReport is then null instead of the run failing.
     */
    private Properties getServerConfig() {
        try {
            return serverConfigManager.getConfig();
        } catch (ConfigPropertyException e) {
            return new Properties();
        }
    }

    @Transactional(readOnly=true)
    public List<Report> getReports() {
        return reportRepository.getReports();
    }

    @Transactional(readOnly=true)
    public Report getReport(String name) {
        return reportRepository.getReport(name);
    }

    @Transactional(readOnly=true)
    public Collection<ResourceGroup> getGroupsForReport(AuthzSubject subject, Report report) throws PermissionException, NotFoundException {
        // A report with no resource type may run against any non-system group the subject can see;
        // a report with a type is limited to groups compatible with that type's prototype.
        String resType = report.getResourceType();
        if (resType == null) {
            Collection<ResourceGroup> groups = resourceGroupManager.getAllResourceGroups(subject, true);
            Iterator<ResourceGroup> it = groups.iterator();
            // Removes system groups in place from the collection the group manager returned.
            while ( it.hasNext()) {
                ResourceGroup resGrp = it.next();
                if ( resGrp.isSystem())
                it.remove();
            }

            
            // Sort groups based on name (alphabetical ascending)
            Collections.sort((List)groups, new GroupNameSorter());
            
            return groups;
        } else {
            // The report's resource type is looked up as a prototype name, and the compatible
            // groups are returned in the order the group manager gives.
            final Resource resProto = resourceManager.findResourcePrototypeByName(resType);
            return resourceGroupManager.getCompatibleResourceGroups(subject, resProto);
        }
    }
    
    /**
     * Orders groups by String.compareTo on their names, which is case-sensitive: "Zeta" sorts
     * before "alpha" because upper-case letters come first.
     */
    private class GroupNameSorter implements Comparator<ResourceGroup> { 
        // Sort Groups in ascending alphabetical order
        public int compare(ResourceGroup o1, ResourceGroup o2) {        
            return  o1.getName().compareTo(o2.getName());
        }
        public boolean equals(Object o) {
            return false;
        }
    }

    @Transactional(readOnly=true)
    public String runReport(Report report, ReportType reportType, Map<String, Object> reportParameters) 
    throws ReportingException {
        // The millisecond timestamp keeps each run's output apart; for example, report "Uptime" at
        // time 12345 writes into the directory "Uptime-12345".
        String name = report.getName() + "-" + System.currentTimeMillis();
        File outputDir;

        try {
            outputDir = new File(ReportUtil.getReportOutputDir().getFile(), name);
        } catch (IOException e) {
            throw new ReportingException("Error obtaining reports directory: " + e.getMessage());
        }
        
        outputDir.mkdir();
        // The file takes the report's own name plus the type's suffix, e.g. "Uptime.pdf" inside
        // the per-run directory.
        File reportFile = new File(outputDir,  report.getName() + reportType.getOutputSuffix());

        final Connection conn = getConnection();
        // Later puts override earlier ones: first the type's fill defaults, then the caller's
        // values, then the fixed class loader, bundle, connection and base URL entries, and last
        // the report's own properties in the loop below.
        Map<String,Object> parameters = reportType.getFillParameters();
        parameters.putAll(reportParameters);
        parameters.put("REPORT_CLASS_LOADER", new ReportClassLoader());
        parameters.put("REPORT_RESOURCE_BUNDLE", ReportUtil.getResourceBundle());
        parameters.put("REPORT_CONNECTION", conn);
        parameters.put("HYPERIC_BASE_URL", getServerConfig().get("CAM_BASE_URL"));
        
        try {
            JasperReport jasperReport = report.getJasperReport();
            String[] properties = jasperReport.getPropertyNames();
            
            // Each property declared on the compiled report is copied in as a parameter of the
            // same name, overriding any value set above.
            for (int i = 0; i < properties.length; i++) {
                parameters.put(properties[i], jasperReport.getProperty(properties[i]));
            }
            // The gatherer is chosen from the finished parameter map; when there is none, the
            // report's own query runs on conn, otherwise rows come from a HypericDataSource over
            // the gatherer.
            DataGatherer gatherer = report.getDataGatherer(parameters);
            JasperPrint print;
            if (gatherer == null) {
                print = JasperFillManager.fillReport(report.getJasperReport(), parameters, conn);
            } else {
                final JRDataSource ds = new HypericDataSource(gatherer, parameters);
                print = JasperFillManager.fillReport(report.getJasperReport(), parameters, ds);
            }

            // getExporter returns a new exporter on each call, so setting the print and output
            // file here affects only this run.
            final JRExporter exporter = reportType.getExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, reportFile.getAbsolutePath());
            exporter.exportReport();
        } catch (JRException e) {
            throw new ReportingException(e);
        } finally {
            // The connection is closed only after export, on failure as well as success, since
            // filling may read through it.
            DBUtil.closeConnection(log, conn);
        }

        log.info("Report generated at " + reportFile.getAbsolutePath());

        try {
            // Strips the application root URL from the report URL while keeping the root's
            // trailing slash: with root "file:/app/" (10 characters) and report
            // "file:/app/out/x.pdf", substring(9) gives "/out/x.pdf".
            return reportFile.toURL().toString().substring(
                    Bootstrap.getResource("/").getFile().toURL().toString().length() - 1);
        } catch (MalformedURLException e) {
            throw new ReportingException("Unable to generate report url", e);
        } catch (IOException e) {
            throw new ReportingException("Unable to generate report url", e);
        }
    }

}
