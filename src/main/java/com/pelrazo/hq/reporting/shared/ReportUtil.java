package com.pelrazo.hq.reporting.shared;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.context.Bootstrap;
import org.springframework.core.io.Resource;

/**
 * Reporting utility methods.
 *
 */
public class ReportUtil {

    private static Log log = LogFactory.getLog(ReportUtil.class);

    /**
     * Gets the report dir.
     * 
     * @return the report dir
     */
    public static Resource getReportDir(){
        return Bootstrap.getResource("WEB-INF/reportTemplates");
    }

    /**
     * Gets the report output dir.
     * 
     * @return the report output dir
     */
    public static Resource getReportOutputDir() {
        // The resource is resolved before the directory is created and is returned either way, so
        // callers get the same handle whether or not creation succeeded.
        Resource reportOutputDir = Bootstrap.getResource("reports");
        if ( ! reportOutputDir.exists()) {
            try {
                // A missing directory is created under the root resource; an IOException while
                // resolving the root is only logged and never reaches the caller.
                new File(Bootstrap.getResource("/").getFile(), "reports").mkdir();
            } catch (IOException e) {
                log.warn("Error creating report output dir: " + e.getMessage());
            }
        }
        return reportOutputDir;
    }

    /**
     * Get resource bundle for localized reports.
     */
    public static ResourceBundle getResourceBundle() {
        return ResourceBundle
                .getBundle("com.pelrazo.hq.reporting.Resources"); //$NON-NLS-1$
    }

}
