/*
 * Wraps a compiled JasperReport together with the template file it came from. The constructor
 * records the file's modification time, which needsRecompile uses, and the parameters a user must
 * be prompted for. Report properties supply the name, description and resource type. The
 * gatherClass property names the DataGatherer that getDataGatherer builds by reflection from the
 * parameter map.
 */
package com.pelrazo.hq.reporting.server.session;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;

import org.hyperic.util.StringUtil;

public class Report
    implements Serializable
{
    /**
     * Keys of the report's own properties; the metric gatherers also look up the resource type and
     * metric alias keys in the parameter map.
     */
    static final String PROP_DESCRIPTION = "description",
                        PROP_GATHERCLASS = "gatherClass",
                        PROP_RESTYPE = "resourceType", 
                        PROP_METRICALIAS = "metricAlias";

    public static final String
        PARAM_STARTDATE = "StartDate",
        PARAM_ENDDATE   = "EndDate",
        PARAM_GROUP     = "Group";
    
    private File         _reportFile;
    private long         _lastModified;
    private JasperReport _report;
    private List         _parameters;
    
    Report(File reportFile, JasperReport report) {
        _reportFile = reportFile;
        _lastModified = reportFile.lastModified();
        _report = report;

        _parameters = new ArrayList();
        JRParameter[] params = report.getParameters();
        for (int i=0; i<params.length; i++) {
            // skip system defined and non-prompting parameters
            if (params[i].isSystemDefined() || !params[i].isForPrompting()) {
                continue;
            }
            
            ReportParameter p =
                new ReportParameter(params[i].getName(),
                                    params[i].getDescription(),
                                    params[i].getValueClassName(),
                                    params[i].getValueClass());
            _parameters.add(p);
        }
    }

    boolean needsRecompile() {
        // True when the file's time differs from when this object was built, newer or older (a
        // template restored from an earlier copy). An unchanged file gives false.
        return _reportFile.lastModified() != _lastModified;
    }

    JasperReport getJasperReport() { return _report; }

    public String getName() { return _report.getName(); }
    public String getDescription() { return _report.getProperty(PROP_DESCRIPTION); }
    public String getResourceType() { return _report.getProperty(PROP_RESTYPE); }
    
    /**
     * Returns the internal list itself, so changes made by a caller show up in this report.
     */
    public List<ReportParameter> getParameters() {
        return _parameters;
    }

    public DataGatherer getDataGatherer(Map parameters) throws ReportingException {
        String gatherClass = _report.getProperty(PROP_GATHERCLASS);
        // A report without a gatherClass property has no gatherer, and callers receive null.
        if (gatherClass == null) {
            return null;
        }
        
        try {
            Class clazz = Class.forName(gatherClass);
            // The class must have a public constructor taking a Map. Every failure, from an
            // unknown class to an exception thrown by that constructor, is rethrown wrapped in
            // ReportingException.
            Constructor c = clazz.getConstructor(new Class[] { Map.class } );
            return (DataGatherer)c.newInstance(new Object[] { parameters });
        } catch (Exception e) {
            throw new ReportingException(e);
        }
    }
        
    public String toString() {
        return "[name = '" + getName() + "' desc='" + getDescription() +
            "' params=" + StringUtil.listToString(_parameters) + "]";
    }
}
