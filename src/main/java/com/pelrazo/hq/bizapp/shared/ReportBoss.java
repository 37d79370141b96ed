/*
 * Declares the reporting operations: listing reports, fetching one by plugin name, finding the
 * resource groups for a report within a user session, and running a report to a String result.
 */
package com.pelrazo.hq.bizapp.shared;

import com.pelrazo.hq.reporting.server.session.Report;
import com.pelrazo.hq.reporting.server.session.ReportType;
import com.pelrazo.hq.reporting.server.session.ReportingException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.common.NotFoundException;

public interface ReportBoss {

      public List<Report> getReports();
      
      public Report getReport(String pluginName);
      
      public Collection<ResourceGroup> getGroupsForReport(int sessionId,
                                                          Report report)
          throws SessionTimeoutException, SessionNotFoundException,
                 PermissionException, NotFoundException;

      /**
       * Takes no session, unlike getGroupsForReport; the type and params travel with the report
       * and any failure surfaces as ReportingException.
       */
      public String runReport(Report report, ReportType type,
                              Map<String,Object> params)
          throws ReportingException;
}
