/*
 * Session-facing facade over a ReportManager: each method forwards to the injected manager, with
 * transactions declared for the whole class and all four methods marked read-only. Only
 * getGroupsForReport takes a session id, which it turns into a subject before asking the manager
 * for the report's groups. Listing reports, looking one up by name and running a report involve no
 * session here. runReport returns the manager's string result unchanged, and ReportingException
 * propagates to the caller.
 */
package com.pelrazo.hq.bizapp.server.session;

import com.pelrazo.hq.bizapp.shared.ReportBoss;
import com.pelrazo.hq.reporting.server.session.Report;
import com.pelrazo.hq.reporting.server.session.ReportType;
import com.pelrazo.hq.reporting.server.session.ReportingException;
import com.pelrazo.hq.reporting.shared.ReportManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.common.NotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ReportBossImpl
        implements ReportBoss 
{

    private ReportManager myReportManager;

    @Autowired
    public ReportBossImpl(ReportManager reportManager) {
        myReportManager = reportManager;
    }

    @Transactional(readOnly = true)
    public List<Report> getReports() 
    {
        return myReportManager.getReports();
    }

    @Transactional(readOnly = true)
    public Report getReport(String name) 
    {
        return myReportManager.getReport(name);
    }

    @Transactional(readOnly = true)
    public Collection<ResourceGroup> getGroupsForReport(int sessionId, Report r) 
        throws SessionTimeoutException, SessionNotFoundException, PermissionException, 
            NotFoundException {
        // The subject comes from the static SessionManager instance, not from an injected bean,
        // and is passed to the manager together with the report.
        AuthzSubject subject = SessionManager.getInstance().getSubject(sessionId);
        return myReportManager.getGroupsForReport(subject, r);
    }

    @Transactional(readOnly = true)
    public String runReport(Report report, ReportType reportType, 
                            Map<String, Object> reportParameters) throws ReportingException 
    {
        return myReportManager.runReport(report, reportType, reportParameters);
    }
}
