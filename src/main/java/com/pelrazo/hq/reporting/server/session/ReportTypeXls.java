/*
 * Excel output format with code 2, writing ".xls" files and filling the report without pagination.
 */
package com.pelrazo.hq.reporting.server.session;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

public class ReportTypeXls extends ReportType {

    private static final String LOCALE_PROP = "report.type.xls";
    private static final String SUFFIX = ".xls";
    
    ReportTypeXls() {
        super(2, LOCALE_PROP);
    }

    public String getOutputSuffix() {
        return SUFFIX;
    }

    /**
     * Builds a new exporter on each call with empty space between rows removed and no white page
     * background forced, so cells keep the report's own backgrounds; runReport then sets the print
     * and file name on this instance.
     */
    public JRExporter getExporter() {
        JRXlsExporter exporter = new JRXlsExporter();
        
        exporter.setParameter(
            JRXlsAbstractExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE
        );
        exporter.setParameter(
            JRXlsAbstractExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE
        );
       
        return exporter;
    }
    
    public Map getFillParameters() {
        final Map params = new HashMap();

        // Filling as one continuous page keeps page headers and breaks from repeating inside the
        // sheet.
        params.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE);
        
        return params;
    }
}
