package com.pelrazo.hq.reporting.shared;

import com.pelrazo.hq.reporting.server.session.Report;
import com.pelrazo.hq.reporting.server.session.ReportType;
import com.pelrazo.hq.reporting.server.session.ReportingException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.common.NotFoundException;

/**
 * The Interface ReportManager.
 */
public interface ReportManager {

    /**
     * Gets all reports currently known by reporting engine.
     * 
     * @return the reports
     */
    List<Report> getReports();

    /**
     * Gets a specific report entity
     * 
     * @param id
     */
    Report getReport(String id);

    /**
     * Get report entity groups
     * 
     * @param subject
     * @param report
     */
    Collection<ResourceGroup> getGroupsForReport(AuthzSubject subject, Report report)
        throws PermissionException, NotFoundException;

    /**
     * Runs a report, returning output as a string, will be dependent on provided
     * type.
     * 
     * @param report report to run
     * @param type Report type enumeration.
     * @param params report parameters
     */
    String runReport(Report report, ReportType type,
                     Map<String,Object> params) throws ReportingException;
}
