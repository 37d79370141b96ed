/*
 * PDF output format with code 0; it keeps the empty fill defaults of the base class, so unlike the
 * other formats its output stays paginated.
 */
package com.pelrazo.hq.reporting.server.session;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

public class ReportTypePdf extends ReportType {

    private static final String LOCALE_PROP = "report.type.pdf";
    private static final String SUFFIX      = ".pdf";

    ReportTypePdf() {
        super(0, LOCALE_PROP);
    }

    public String getOutputSuffix() {
        return SUFFIX;
    }

    public JRExporter getExporter() {
        return new JRPdfExporter();
    }

}
