/*
 * HTML output format with code 1, writing ".html" files through a new JRHtmlExporter on each call.
 */
package com.pelrazo.hq.reporting.server.session;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;

public class ReportTypeHtml extends ReportType {

    private static final String LOCALE_PROP = "report.type.html";
    private static final String SUFFIX      = ".html";

    ReportTypeHtml() {
        super(1, LOCALE_PROP);
    }

    public String getOutputSuffix() {
        return SUFFIX;
    }

    public JRExporter getExporter() {
        return new JRHtmlExporter();
    }

    public Map getFillParameters() {
        final Map params = new HashMap();

        // Pagination is ignored so the report is filled as one long page, with no page breaks
        // between rows.
        params.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE);

        return params;
    }
}
