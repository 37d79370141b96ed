/*
 * CSV output format with code 3, writing files ending in ".csv" through a new JRCsvExporter on
 * each call.
 */
package com.pelrazo.hq.reporting.server.session;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.export.JRCsvExporter;

public class ReportTypeCsv extends ReportType {

    private static final String LOCALE_PROP = "report.type.csv";
    private static final String SUFFIX = ".csv";
    
    ReportTypeCsv() {
        super(3, LOCALE_PROP);
    }

    public String getOutputSuffix() {
        return SUFFIX;
    }

    public JRExporter getExporter() {
        return new JRCsvExporter();
    }
    
    public Map getFillParameters() {
        final Map params = new HashMap();

        // Ignoring pagination fills the report as one continuous page, so page headers and breaks
        // are not repeated among the rows.
        params.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE);
        
        return params;
    }
}
