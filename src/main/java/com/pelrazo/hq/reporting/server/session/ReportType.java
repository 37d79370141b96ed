/*
 * Defines the fixed set of report output formats: PDF, HTML, XLS and CSV with codes 0 to 3. Each
 * format supplies a file suffix, a fresh exporter and fill-time defaults, and lookups by code or
 * of the full list go through HypericEnum.
 */
package com.pelrazo.hq.reporting.server.session;

import com.pelrazo.hq.reporting.shared.ReportUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;

import org.hyperic.util.HypericEnum;

public abstract class ReportType extends HypericEnum {
    
    public static final ReportType PDF = new ReportTypePdf();
    public static final ReportType HTML = new ReportTypeHtml();
    public static final ReportType XLS = new ReportTypeXls();
    public static final ReportType CSV = new ReportTypeCsv();

    ReportType(int code, String localProp) {
        super(ReportType.class, code, null, localProp, ReportUtil.getResourceBundle());
    }

    public abstract String getOutputSuffix();
    public abstract JRExporter getExporter();

    
    /**
     * Must return a new mutable map on each call, because runReport adds its own entries to the
     * returned map.
     */
    public Map<String, Object> getFillParameters() {
        return new HashMap<String, Object>();
    }
    
    public static List<ReportType> getAll() {
        return HypericEnum.getAll(ReportType.class);
    }
    
    public static ReportType findByCode(int code) {
        return (ReportType) HypericEnum.findByCode(ReportType.class, code);
    }
}
