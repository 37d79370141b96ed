/*
 * Stores response-time statistics reported by agents and answers the queries that summarize them,
 * over three tables. EAM_SERVICE_REQUEST holds one row per service and URL, EAM_REQUEST_STAT holds
 * timed min, max, total and count rows pointing at it, and EAM_STAT_ERRORS holds error-code counts
 * per stat row. addData writes these rows and deleteRequestInfo prunes them by time. The read
 * methods either go through the two DAOs or build SQL from the string constants, binding
 * parameters in placeholder order, and turn rows into PerformanceSummary objects whose LOW, AVG
 * and PEAK infos hold one Segment per service type at slot type minus one. Enabling, disabling and
 * rescheduling collection set the service's RT flags and call the agent; a resource-delete event
 * disables collection for a deleted service.
 */
package com.pelrazo.hq.rt.server.session;

import com.pelrazo.hq.dao.RtRequestStatDAO;
import com.pelrazo.hq.dao.RtSvcReqDAO;
import com.pelrazo.hq.rt.agent.client.RtCommandsClient;
import com.pelrazo.hq.rt.agent.client.RtCommandsClientFactory;
import com.pelrazo.hq.rt.shared.PerformanceSummary;
import com.pelrazo.hq.rt.shared.ResourceInfo;
import com.pelrazo.hq.rt.shared.ResponseTimeManager;
import com.pelrazo.hq.rt.shared.RtSvcReqValue;
import com.pelrazo.hq.rt.shared.Segment;
import com.pelrazo.hq.rt.shared.SegmentInfo;
import com.pelrazo.hq.rt.shared.UrlInfo;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.agent.AgentConnectionException;
import org.hyperic.hq.agent.AgentRemoteException;
import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.server.session.ServiceDAO;
import org.hyperic.hq.appdef.shared.AgentNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityValue;
import org.hyperic.hq.appdef.shared.AppdefResourceTypeValue;
import org.hyperic.hq.appdef.shared.AppdefResourceValue;
import org.hyperic.hq.appdef.shared.ConfigFetchException;
import org.hyperic.hq.appdef.shared.ConfigManager;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.appdef.shared.ServiceValue;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.ResourceDeleteRequestedEvent;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.PermissionException;
import org.hyperic.hq.common.ApplicationException;
import org.hyperic.hq.common.SystemException;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.RtPluginManager;
import org.hyperic.hq.product.RtStat;
import org.hyperic.hq.product.shared.ProductManager;
import org.hyperic.hq.rt.RtRequestStat;
import org.hyperic.hq.rt.RtSvcReq;
import org.hyperic.util.StringUtil;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.EncodingException;
import org.hyperic.util.jdbc.DBUtil;
import org.hyperic.util.jdbc.IDGeneratorFactory;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.hyperic.util.timer.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service whose public methods run in a transaction by default; the read methods override
 * that with SUPPORTS and read-only. It also listens for ResourceDeleteRequestedEvent, so
 * collection on a service being deleted is turned off.
 */
@Service
@Transactional
public class ResponseTimeManagerImpl 
    implements ResponseTimeManager, ApplicationListener<ResourceDeleteRequestedEvent>
{
    private static final Log log =
        LogFactory.getLog(ResponseTimeManagerImpl.class.getName());
    
    /**
     * Context name handed to IDGeneratorFactory and to every DBUtil close call; it is the class's
     * own name.
     */
    private final String ctx = ResponseTimeManagerImpl.class.getName();

    /**
     * Sequence names for the IDs of new rows, one per table that addData inserts into, each drawn
     * through getNextId.
     */
    private final String SVCREQ_SEQ_NAME = "EAM_SERVICE_REQUEST_ID_SEQ";
    private final String REQSTAT_SEQ_NAME = "EAM_REQUEST_STAT_ID_SEQ";
    private final String ERRSTAT_SEQ_NAME = "EAM_STAT_ERRORS_ID_SEQ";

    /**
     * Aggregate columns shared by the load queries. rstatAvg is the summed total over the summed
     * count, not an average of averages: rows with total 300 over count 2 and total 100 over count
     * 2 give 400 / 4 = 100. These aliases are the ones getSortOrder orders by and the row loops
     * read.
     */
    private final String SELECT_PERF_DATA =
        "       rstat.SVCTYPE,        MAX(rstat.MAX) AS rstatMax,        MIN(rstat.MIN) AS rstatMin,        SUM(rstat.TOTAL) AS rstatSumTotal,        SUM(rstat.COUNT) AS rstatSumCount,        SUM(rstat.TOTAL) / SUM(rstat.COUNT) AS rstatAvg ";

    /**
     * Takes only begin and end, with no service-type filter. Rows whose MIN is -1, the marker
     * addData stores for error-only stats, are left out, and only stats lying wholly inside the
     * range count.
     */
    private final String SIMPLE_WHERE_PERF_DATA =
        "AND svcreq.ID = rstat.SVCREQ_ID AND rstat.MIN != -1 AND rstat.BEGINTIME >= ? AND rstat.ENDTIME <= ? ";

    /**
     * Takes four parameters after the caller's own: begin, end and two service types, which every
     * caller in this class binds as 2 and 3.
     */
    private final String WHERE_PERF_DATA = 
        "AND svcreq.ID = rstat.SVCREQ_ID AND rstat.MIN != -1 AND rstat.BEGINTIME >= ? AND rstat.ENDTIME <= ? AND ( rstat.SVCTYPE = ? OR rstat.SVCTYPE = ? ) ";

    /**
     * Joined tables under the aliases the fragments use; the join condition svcreq.ID =
     * rstat.SVCREQ_ID comes from the WHERE fragment each query appends.
     */
    private final String RT_TABLES =                    
        " EAM_REQUEST_STAT rstat, EAM_SERVICE_REQUEST svcreq ";

    // Service Segment info
    private final String SQL_LOAD_DATA_BY_SERVICE_2_SVCTYPES =
        "SELECT svcreq.URL, " + SELECT_PERF_DATA + "FROM " + RT_TABLES +
        "WHERE svcreq.SERVICEID = ? " + WHERE_PERF_DATA + 
        "GROUP BY svcreq.URL, rstat.SVCTYPE  ";

    /**
     * Counts the distinct URL and service-type pairs that the load query above groups into;
     * getServicesPerformance uses it as the total size of its page.
     */
    private final String SQL_COUNT_DATA_BY_SERVICE =
        "SELECT COUNT(DISTINCT (svcreq.URL, rstat.SVCTYPE)) FROM " + RT_TABLES +
        "WHERE svcreq.SERVICEID = ? " + WHERE_PERF_DATA;
        
    // Aggregation by service
    private final String PRE_SQL_LOAD_DATA_AGG_SERVICE =
        "SELECT svcreq.SERVICEID, " +
        "       COUNT(DISTINCT svcreq.URL) AS numURLS, " + SELECT_PERF_DATA +
        "FROM " + RT_TABLES +
        "WHERE svcreq.SERVICEID IN (";

    /**
     * Ends on an open IN list: callers append one placeholder per service, then a POST fragment
     * closes the parenthesis.
     */
    private final String PRE_SQL_COUNT_DATA_AGG_SERVICE =
        "SELECT COUNT(DISTINCT svcreq.SERVICEID) FROM " + RT_TABLES +
        "WHERE svcreq.SERVICEID IN (";

    /**
     * Closes the IN list and groups by service and type, so each row carries one service's figures
     * for one type.
     */
    private final String POST_SQL_LOAD_DATA_AGG_SERVICE_2_SVCTYPES =
        ") " + WHERE_PERF_DATA + "GROUP BY svcreq.SERVICEID, rstat.SVCTYPE";

    /**
     * Splits the range into eight buckets using the numbers table's i from 0 to 7: bucket i takes
     * stats that begin at or after begin plus interval times i and end by the next boundary. With
     * begin 0 and interval 3,600,000, bucket 2 spans 7,200,000 to 10,800,000. The tokens are
     * replaced as text, not bound, and rows come sorted by i, which the reading loops rely on.
     */
    private final String PRE_SQL_LOAD_DATA_AGG_SERVICE_INTERVAL =
        "SELECT i, rstat.SVCTYPE, " +
        "SUM(rstat.TOTAL) / SUM(rstat.COUNT) as rstatAvg " +
        "FROM EAM_NUMBERS, EAM_REQUEST_STAT rstat," +
        "EAM_SERVICE_REQUEST svcreq " +
        "WHERE rstat.SVCREQ_ID = svcreq.id AND " + 
        "svcreq.SERVICEID IN ( @@IDS@@ ) " + 
        "AND rstat.SVCTYPE IN (2,3) AND rstat.MIN != -1 " + 
        "AND rstat.BEGINTIME >= (@@BEGIN@@ + (@@INTERVAL@@ * i)) " +
        "AND rstat.ENDTIME <= (@@BEGIN@@ + (@@INTERVAL@@ * (i + 1))) " +
        "AND i BETWEEN 0 AND 7 " +
        "GROUP BY i, svctype " +
        "ORDER BY i ASC";

    /**
     * Same buckets as above but over types 1, 2 and 3 together and grouped only by i, so each
     * bucket yields at most one row with a single average.
     */
    private final String PRE_SQL_LOAD_DATA_AGG_APP_INTERVAL =
        "SELECT i , SUM(rstat.TOTAL) / SUM(rstat.COUNT) as rstatAvg " +
        "FROM EAM_NUMBERS, EAM_REQUEST_STAT rstat," +
        "EAM_SERVICE_REQUEST svcreq " +
        "WHERE rstat.SVCREQ_ID = svcreq.id AND " + 
        "svcreq.SERVICEID IN ( @@IDS@@ ) " + 
        "AND rstat.SVCTYPE IN (2,3,1) AND rstat.MIN != -1 " + 
        "AND rstat.BEGINTIME >= (@@BEGIN@@ + (@@INTERVAL@@ * i)) " +
        "AND rstat.ENDTIME <= (@@BEGIN@@ + (@@INTERVAL@@ * (i + 1))) " +
        "AND i BETWEEN 0 AND 7 " +
        "GROUP BY i "+
        "ORDER BY i ASC";

    // Aggregation by platform/servers
    private final String PRE_SQL_LOAD_DATA_AGG_SERVER =
        "SELECT svc.SERVER_ID, " +
        "       COUNT(DISTINCT svcreq.URL) AS numURLS, " + SELECT_PERF_DATA +
        "FROM " + RT_TABLES + ", " +
        "     EAM_SERVICE svc " +
        "WHERE svcreq.SERVICEID = svc.ID AND " +
        "      svc.SERVER_ID IN (";

    /**
     * The server form joins EAM_SERVICE to reach each service's server; the caller appends the
     * server placeholders and, for an application, a second list of service IDs.
     */
    private final String PRE_SQL_COUNT_DATA_AGG_SERVER =
        "SELECT COUNT(DISTINCT svc.SERVER_ID) FROM " + RT_TABLES + ", " +
        "     EAM_SERVICE svc " +
        "WHERE svcreq.SERVICEID = svc.ID AND " +
        "      svc.SERVER_ID IN (";

    /**
     * Closes the list and groups by server and type; getAggPerformanceByServer appends it to both
     * its load and count queries.
     */
    private final String POST_SQL_LOAD_DATA_AGG_SERVER = ") " +
        WHERE_PERF_DATA + "GROUP BY svc.SERVER_ID, rstat.SVCTYPE";

    // URL/Service Segment info
    private final String PRE_SQL_URL_SVC_MAP =
        "SELECT svcreq.SERVICEID, " + SELECT_PERF_DATA +
        "FROM " + RT_TABLES +
        "WHERE svcreq.URL = ? AND " +
        "      svcreq.SERVICEID IN (";

    /**
     * Returns the type beside the count so getSegmentedUrlPerformance can add each row's count to
     * the list of that type.
     */
    private final String PRE_SQL_COUNT_URL_SVC_MAP =
        "SELECT COUNT(DISTINCT svcreq.SERVICEID), rstat.SVCTYPE FROM " + RT_TABLES +
        "WHERE svcreq.URL = ? AND " +
        "      svcreq.SERVICEID IN (";

    /**
     * Uses the two-parameter filter, so every service type is kept; the URL placeholder comes
     * before the IDs.
     */
    private final String POST_SQL_URL_SVC_MAP =
        ") " + SIMPLE_WHERE_PERF_DATA + "GROUP BY svcreq.SERVICEID, rstat.SVCTYPE";


    private final String SQL_APPLICATION_AGGREGATE = 
        "SELECT svcreq.URL AS summaryURL, MIN(rstat.MIN) AS rstatMin, " + 
        "MAX(rstat.MAX) as rstatMax, SUM(rstat.TOTAL) / SUM(rstat.COUNT) as subAvg, " +
        "SUM(rstat.TOTAL) / SUM(rstat.COUNT) as rstatAvg, " + 
        "SUM(rstat.COUNT) AS maxCount, SVCTYPE " +
        "FROM EAM_REQUEST_STAT rstat, EAM_SERVICE_REQUEST svcreq " +
        "WHERE rstat.MIN != -1 AND rstat.svcreq_id = svcreq.id AND " + 
        "serviceid IN ( @@REPLACE@@ ) " +
        "AND rstat.BEGINTIME >= ? AND rstat.ENDTIME <= ? " +
        "GROUP BY svcreq.URL, rstat.SVCTYPE";

    private final String SQL_APPLICATION_AGGREGATE_COUNT = 
        "SELECT COUNT( DISTINCT svcreq.URL) FROM EAM_REQUEST_STAT rstat, " + 
        "EAM_SERVICE_REQUEST svcreq " + 
        "WHERE rstat.MIN != -1 AND rstat.svcreq_id = svcreq.id AND " +
        "serviceid IN ( @@REPLACE@@ ) " +
        "AND rstat.BEGINTIME >= ? AND rstat.ENDTIME <= ? " +
        "GROUP BY svcreq.URL, rstat.SVCTYPE, svcreq.SERVICEID";

    /**
     * Passed as the last argument of every scheduleRt call; nothing here reassigns it, so it stays
     * true.
     */
    private Boolean collectIPs = Boolean.valueOf(true);
    
    private ProductManager productManager;
    private ServiceManager serviceManager;
    private ConfigManager configManager;
    private DBUtil dbUtil;
    private RtSvcReqDAO rtSvcReqDao;
    private RtRequestStatDAO rtRequestStatDao;
    private RtCommandsClientFactory rtCommandsClientFactory;
    private ServiceDAO serviceDAO;
    private AuthzSubjectManager authzSubjectManager;
    /**
     * Not a constructor argument; afterPropertiesSet sets it, and isEndUserSupported and both
     * isAnySupported methods read it.
     */
    private RtPluginManager rtPluginManager;

    /**
     * Keeps the injected collaborators; the RT plugin manager is looked up afterwards through
     * productManager.
     */
    @Autowired
    public ResponseTimeManagerImpl(DBUtil dbUtil, ProductManager productManager,
                                    ServiceManager serviceManager, ConfigManager configManager,
                                    RtSvcReqDAO rtSvcReqDao, RtRequestStatDAO rtRequestStatDao,
                                    RtCommandsClientFactory rtCommandsClientFactory,
                                    ServiceDAO serviceDAO, AuthzSubjectManager authzSubjectManager) {
        this.productManager = productManager;
        this.configManager = configManager;
        this.serviceManager = serviceManager;
        this.dbUtil = dbUtil;
        this.rtCommandsClientFactory = rtCommandsClientFactory;
        this.rtRequestStatDao = rtRequestStatDao;
        this.rtSvcReqDao = rtSvcReqDao;
        this.serviceDAO = serviceDAO;
        this.authzSubjectManager = authzSubjectManager;
    }
    
    /**
     * Runs once after construction and fetches the plugin manager registered as responsetime; a
     * manager of another type makes the cast throw at startup.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        this.rtPluginManager = (RtPluginManager) productManager.getPluginManager("responsetime");
    }

    /**
     * Draws the next value of the named sequence; any failure becomes an ApplicationException with
     * only the message, which addData turns into a SystemException.
     */
    protected Long getNextId(String seq)
        throws ApplicationException
    {
        try {
            return new Long(IDGeneratorFactory.getNextId(this.ctx,
                                                         seq,
                                                         this.dbUtil));
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * @param lst RtStats
     */
    @Override
	public void addData(List<RtStat> lst) {
        // Writes each RtStat in list order over one connection with five prepared statements
        // reused across the list: find or create the service-request row, insert a request-stat
        // row, then one error row per known status code. Any SQL or ID failure throws
        // SystemException and ends the loop, so later stats are not written; the finally block
        // closes every statement, the last result set and the connection.
        Connection conn = null;
        PreparedStatement selSR = null, insSR = null, insRS = null,
            selEC = null, insSE = null;
        ResultSet rs = null;

        try {
            conn = this.dbUtil.getConnection();

            // Finds an existing service-request row by URL and service ID so each pair keeps a
            // single row that all its stats point at.
            selSR = conn.prepareStatement("SELECT id FROM " +
                                          "EAM_SERVICE_REQUEST WHERE " +
                                          "URL = ? AND SERVICEID = ?");

            insSR = conn.prepareStatement("INSERT INTO EAM_SERVICE_REQUEST " +
                                          "(ID, SERVICEID, URL) VALUES (?, ?, " +
                                          "?)");

            insRS = conn.prepareStatement("INSERT INTO EAM_REQUEST_STAT " +
                                          "(ID, IPADDR, SVCREQ_ID, MIN, MAX, " +
                                          "TOTAL, COUNT, BEGINTIME, ENDTIME, " +
                                          "SVCTYPE) VALUES " + 
                                          "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // Turns a raw status code into its EAM_ERROR_CODE row ID, needed as the ERROR_ID of
            // each error row.
            selEC = conn.prepareStatement("SELECT ID FROM EAM_ERROR_CODE " +
                                          "WHERE CODE = ?");

            insSE = conn.prepareStatement("INSERT INTO EAM_STAT_ERRORS " +
                                          "(ID, ERROR_ID, COUNT, " +
                                          "REQSTAT_ID) VALUES (?, ?, ?, ?)");
                                             

            for (Iterator<RtStat> i = lst.iterator(); i.hasNext();) {
                RtStat req = i.next();
                String url = req.getUrl();
                long svcreq_id;

                try {
                    selSR.setString(1, url);
                    selSR.setInt(2, req.getSvcID());
                    rs = selSR.executeQuery();
    
                    // A match reuses its ID; otherwise a new ID is drawn and the row inserted, and
                    // later stats in the same list with the same URL and service find that row
                    // through the select.
                    if (rs.next()) {
                        svcreq_id = rs.getInt(1);
                        DBUtil.closeResultSet(this.ctx, rs);
                    } else {
                        // Closed before the insert because rs is reused by the error-code lookups
                        // below.
                        DBUtil.closeResultSet(this.ctx, rs);

                        svcreq_id = getNextId(this.SVCREQ_SEQ_NAME).longValue();
    
                        insSR.setLong(1, svcreq_id);
                        insSR.setInt(2, req.getSvcID());
                        insSR.setString(3, url);
                        insSR.execute();
                    }
                } catch (SQLException e) {
                    throw new SystemException("Error finding ID while storing " +
                                              "RT data.", e);
                }

                // Fix up the IP address
                int idx;

                // An address containing a slash keeps only the text before the first slash, so
                // "abc/def" is stored as "abc"; the change is made on the RtStat itself.
                if ((idx = req.getIp().indexOf('/')) != -1) {
                    if (log.isDebugEnabled()) {
                        log.debug("Found invalid IP address " + req.getIp() +
                                      " from request " + req + ", fixing");
                    }

                    req.setIp(req.getIp().substring(0, idx));
                }

                // Drawn before the insert because the error rows below reference the same ID as
                // REQSTAT_ID.
                long reqStatID = getNextId(this.REQSTAT_SEQ_NAME).longValue();

                try {
                    // ps_idx walks the ten columns in the order of the INSERT list, so each branch
                    // below must set exactly three values, for MIN, MAX and TOTAL.
                    int ps_idx = 1; 

                    insRS.setLong(ps_idx++, reqStatID);
                    insRS.setString(ps_idx++, req.getIp());
                    insRS.setLong(ps_idx++, svcreq_id);

                    // For error cases, store -1 as min/max/total
                    double min = req.getMin();
                    // A NaN minimum marks the error case; the -1 stored in MIN is what every read
                    // query filters out with MIN != -1.
                    if (Double.isNaN(min)) {
                        insRS.setDouble(ps_idx++, -1);
                        insRS.setDouble(ps_idx++, -1);
                        insRS.setDouble(ps_idx++, -1);
                    } else {
                        insRS.setDouble(ps_idx++, req.getMin());
                        insRS.setDouble(ps_idx++, req.getMax());
                        insRS.setDouble(ps_idx++, req.getTotal());
                    }
                    // COUNT, BEGINTIME, ENDTIME and SVCTYPE are stored in both cases, so
                    // error-only stats still fall in deleteRequestInfo's time slices.
                    insRS.setDouble(ps_idx++, req.getCount());
                    insRS.setLong(ps_idx++, req.getBegin());
                    insRS.setLong(ps_idx++, req.getEnd());
                    insRS.setInt(ps_idx++, req.getSvcType());

                    insRS.executeUpdate();
                } catch (SQLException e) {
                    // The failing stat is logged before the exception leaves the loop.
                    log.error("RT info: " + req);
                    throw new SystemException("Error inserting RT data.", e);
                }

                // Now insert the error codes
                for (Enumeration<Integer> keys = req.getStatus().keys();
                     keys.hasMoreElements(); ) 
                {
                    try {
                        int statErrorID =
                            getNextId(this.ERRSTAT_SEQ_NAME).intValue();
                        Integer errCode = keys.nextElement();
                        Integer count = req.getStatus().get(errCode);

                        // Codes with no EAM_ERROR_CODE row are skipped by the continue below,
                        // writing nothing; the finally block still closes the result set.
                        selEC.setInt(1, errCode.intValue());
                        rs = selEC.executeQuery();

                        if (!rs.next()) {
                            continue;
                        }

                        // From here svcreq_id holds the error code's row ID and is bound as
                        // ERROR_ID; the next stat sets it afresh before using it as a
                        // service-request ID.
                        svcreq_id = rs.getInt(1);

                        insSE.setInt(1, statErrorID);
                        insSE.setLong(2, svcreq_id);
                        insSE.setInt(3, count.intValue());
                        insSE.setLong(4, reqStatID);

                        insSE.execute();
                    } catch (SQLException e) {
                        throw new SystemException("Error inserting Error " +
                                                  "data for RT.", e);
                    } finally {
                        DBUtil.closeResultSet(this.ctx, rs);
                    }
                }
            }
        } catch (SQLException e) {
            // Reached from getConnection or a prepareStatement before the loop, since SQL errors
            // inside the loop are already wrapped.
            throw new SystemException("Could not get connection to database", 
                                      e);
        } catch (ApplicationException e) {
            // An ID that could not be drawn, from any of the three sequences.
            throw new SystemException(e);
        } finally {
            DBUtil.closeResultSet(this.ctx, rs);
            DBUtil.closeStatement(this.ctx, selSR);
            DBUtil.closeStatement(this.ctx, insSR);
            DBUtil.closeStatement(this.ctx, insRS);
            DBUtil.closeStatement(this.ctx, selEC);
            DBUtil.closeStatement(this.ctx, insSE);
            DBUtil.closeConnection(this.ctx, conn);
        }
    }

    /**
     * Deletes request stats and their error rows whose span lies between from and to, in slices,
     * then deletes service-request rows left with no stats and returns that last count. A from of
     * -1 starts at the earliest BEGINTIME and a to of -1 ends at the current time.
     */
    @Override
	public int deleteRequestInfo(long from, long to) {
        Connection conn = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps = null;

        try {
            conn = this.dbUtil.getConnection();
            if (log.isDebugEnabled()) {
                log.debug("deleteRequestInfo(" + from + ", " + to + ")");
            }

            if (from == -1) {
                // Finds the oldest stat so the slices start there instead of at zero.
                ps = conn.prepareStatement("SELECT MIN(BEGINTIME)" +
                                           " FROM EAM_REQUEST_STAT");

                ResultSet rs = ps.executeQuery();

                // With no row, nothing is deleted and 0 is returned.
                if (!rs.next()) {
                    return 0;
                }

                from = rs.getLong(1);
                DBUtil.closeJDBCObjects(this.ctx, null, ps, rs);
            }

            if (to == -1) {
                to = System.currentTimeMillis();
            }

            if (log.isDebugEnabled()) {
                log.debug("updated deleteRequestInfo(" + from + ", " + to
                              + ")");
            }

            // Slice width for the delete loop is at least one day (86,400,000 ms), or a sixtieth
            // of the range when that is wider. Example: a 30-day range is 2,592,000,000 ms;
            // divided by 60 that is 43,200,000, less than a day, so 30 one-day slices run. A
            // 120-day range gives 172,800,000 ms slices, 60 of them. Each statement therefore
            // deletes only up to the end of one slice.
            long interval = Math.max(86400000, (to - from) / 60);

            // Error rows go first, found through the stats in range, because once those stats are
            // deleted the subquery could no longer reach them.
            String sql = "DELETE FROM EAM_STAT_ERRORS" +
                         " WHERE REQSTAT_ID IN" +
                         " (SELECT ID FROM EAM_REQUEST_STAT" +
                         " WHERE BEGINTIME >= ?" +
                         " AND ENDTIME <= ?)";
            ps1 = conn.prepareStatement(sql);

            sql = "DELETE FROM EAM_REQUEST_STAT" +
                  " WHERE BEGINTIME >= ?" +
                  " AND ENDTIME <= ? ";
            ps2 = conn.prepareStatement(sql);

            // The slice end is capped at to, so the last slice can be shorter than interval. Each
            // slice removes the stats from "from" on that end by the slice end, so a stat spanning
            // two slices goes with the later one.
            for (long cursor = from; cursor < to; cursor += interval) {
                // With from 0, to 100,000,000 and one-day slices, the ends are 86,400,000 and then
                // 100,000,000, so two passes run.
                long end = Math.min(to, cursor + interval);

                if (log.isDebugEnabled()) {
                    log.debug("delete from " + cursor + " to " +
                                  end);
                }

                int i = 1;

                ps1.setLong(i++, from);
                ps1.setLong(i++, end);
                ps1.executeUpdate();

                i = 1;
                ps2.setLong(i++, from);
                ps2.setLong(i++, end);
                ps2.executeUpdate();
            }

            // After the slices, removes every service-request row that has no stat left, including
            // rows that had none before this call; the number removed is the method's result.
            ps = conn.prepareStatement("DELETE FROM EAM_SERVICE_REQUEST" +
                                       " WHERE NOT EXISTS (SELECT" +
                                       " SVCREQ_ID FROM EAM_REQUEST_STAT" +
                                       " WHERE EAM_SERVICE_REQUEST.ID" +
                                       " = SVCREQ_ID)");

            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SystemException("Error deleting request info from " +
                                      "database: " + StringUtil.getStackTrace(e), e);
        } finally {
            DBUtil.closeStatement(this.ctx, ps1);
            DBUtil.closeStatement(this.ctx, ps2);
            DBUtil.closeJDBCObjects(this.ctx, conn, ps, null);
        }
    }

    /**
     * Agent client for the entity; permission and missing-agent exceptions reach the callers
     * unchanged.
     */
    private RtCommandsClient getClient(AppdefEntityID aid) 
        throws PermissionException, AgentNotFoundException {
        return this.rtCommandsClientFactory
                   .getClient(aid);        
    }

    /**
     * Builds one segment whose ID is the service type.
     */
    private Segment fillOutSegment(double value, Integer svcType) {
        Segment seg = new Segment();

        seg.setId(svcType);
        seg.setValue(value);

        return seg;
    }

    private SegmentInfo fillOutSegInfo(double value, int svcType, 
                                       String label) {

        return fillOutSegInfo(value, new Integer(svcType), label);
    }

    /**
     * Places the segment in a labelled SegmentInfo at slot type minus one, so type 1 lands in slot
     * 0 and type 3 in slot 2; the LOW, AVG and PEAK infos all follow this layout.
     */
    private SegmentInfo fillOutSegInfo(double value, Integer svcType,
                                       String label) {
        SegmentInfo segInfo;

        segInfo = new SegmentInfo(label);

        Segment seg = fillOutSegment(value, svcType);

        segInfo.addSegment((svcType).intValue()-1, seg);

        return segInfo;
    }

    /**
     * Null stays null, so summaries built without a resource get no parent or me entry.
     */
    private ResourceInfo fillOutResourceInfo(AppdefEntityValue resource)
        throws AppdefEntityNotFoundException, PermissionException {
        if (resource == null) {
            return null;
        }
        ResourceInfo resourceInfo = new ResourceInfo();
        resourceInfo.setName(resource.getName());
        resourceInfo.setEntityId(resource.getID());

        return resourceInfo;
    }
    
    /**
     * URL form of the above, used as the me entry of per-URL summaries.
     */
    private UrlInfo fillOutResourceInfo(String url) {
        if (url == null) {
            return null;
        }
        UrlInfo urlInfo = new UrlInfo();
        urlInfo.setName(url);
        return urlInfo;
    }
    
    /**
     * Base builder the other two overloads call: each null segment info is replaced by an empty
     * one labelled LOW, AVG or PEAK, so all three are set on every summary.
     */
    private PerformanceSummary createPerfSummary(SegmentInfo low, SegmentInfo avg,
                                                 SegmentInfo high, AppdefEntityValue parent,
                                                 int urlCount, int reqCount)
            throws AppdefEntityNotFoundException, PermissionException {

        PerformanceSummary perf = new PerformanceSummary();

        if (low == null) {
            perf.setLow(new SegmentInfo("LOW"));
        } else {
            perf.setLow(low);
        }

        if (avg == null) {
            perf.setAvg(new SegmentInfo("AVG"));
        } else {
            perf.setAvg(avg);
        }

        if (high == null) {
            perf.setPeak(new SegmentInfo("PEAK"));
        } else {
            perf.setPeak(high);
        }

        perf.setUrlCount(new Integer(urlCount));
        perf.setRequestCount(new Integer(reqCount));

        perf.setParent(fillOutResourceInfo(parent));

        return perf;
    }
    
    /**
     * Adds the URL as the summary's own entry on top of the base summary.
     */
    private PerformanceSummary createPerfSummary(SegmentInfo low, SegmentInfo avg,
            SegmentInfo high, String Url, AppdefEntityValue parent,
            int urlCount, int reqCount) throws AppdefEntityNotFoundException,
            PermissionException {

        PerformanceSummary perf = createPerfSummary(low,avg,high,parent,urlCount,reqCount);
        
        perf.setMe(fillOutResourceInfo(Url));

        return perf;
    }
    
    /**
     * Adds the resource as the summary's own entry on top of the base summary.
     */
    private PerformanceSummary createPerfSummary(SegmentInfo low, SegmentInfo avg,
                                                 SegmentInfo high, AppdefEntityValue resource,
                                                 AppdefEntityValue parent, int urlCount, int reqCount)
        throws AppdefEntityNotFoundException, PermissionException {

        PerformanceSummary perf = createPerfSummary(low, avg, high, parent,
                                                    urlCount, reqCount);

        perf.setMe(fillOutResourceInfo(resource));

        return perf;
    }

    /**
     * Marks end-user or service collection on the service entity, then asks the agent to schedule
     * it with the given config, the entity's type name as product name and collectIPs. The client
     * is fetched first, so a missing agent throws before any flag is set; agent errors become
     * PluginException.
     */
    @Override
    public void enableRtPlugin(AuthzSubject subject,
                                                     AppdefEntityID id,
                                                     ConfigResponse response,
                                                     Boolean enduser)
        throws PluginException, PermissionException, AgentNotFoundException,
               AppdefEntityNotFoundException {

        AppdefEntityValue aval = new AppdefEntityValue(id, subject);
        String productName = aval.getTypeName();
        String idString = id.getId().toString();

        try {
            RtCommandsClient client = getClient(id);
            org.hyperic.hq.appdef.server.session.Service svc = serviceManager.getServiceById(id.getId());
            if (enduser.booleanValue()) {
                svc.setEndUserRt(true);
            } else {
                svc.setServiceRt(true);
            }
            client.scheduleRt(idString, productName, response, enduser, collectIPs);
        } catch (AgentRemoteException e) {
            throw new PluginException("Something bad happened in the agent", e);
        } catch (AgentConnectionException e) {
            throw new PluginException("Could not connect to agent", e);
        }
    }

    /**
     * Unschedules each kind of collection the value object reports as on, end-user first; the
     * flags themselves are left unchanged. The resource-delete listener calls this form.
     */
    @Override
    public void disableRtPlugin(AuthzSubject subject, ServiceValue svc)
        throws PluginException, AgentNotFoundException,
               AppdefEntityNotFoundException, PermissionException {

        String idString = svc.getId().toString();
        RtCommandsClient client = getClient(svc.getEntityId());
        try {
            if (svc.getEndUserRt()) {
                client.unscheduleRt(idString, Boolean.TRUE);
            }
            if (svc.getServiceRt()) {
                client.unscheduleRt(idString, Boolean.FALSE);
            }
        } catch (AgentRemoteException e) {
            throw new PluginException("Something bad happened in the agent", e);
        } catch (AgentConnectionException e) {
            throw new PluginException("Could not connect to agent", e);
        }
    }

    /**
     * Calls unscheduleRt only when the service has some collection on, then clears the flag that
     * matches enduser; with neither flag set nothing is unscheduled or changed.
     */
    @Override
    public void disableRtPlugin(AuthzSubject subject, AppdefEntityID id,
                                              Boolean enduser)
        throws PluginException, PermissionException,
               AppdefEntityNotFoundException, AgentNotFoundException {
        String idString = id.getId().toString();
        RtCommandsClient client = getClient(id);
        try {
            org.hyperic.hq.appdef.server.session.Service svc = 
                serviceManager.getServiceById(id.getId());
            if ( svc.isEndUserRt() || svc.isServiceRt()) {
                client.unscheduleRt(idString, enduser);
                if (enduser.booleanValue()) {
                    svc.setEndUserRt(false);
                } else {
                    svc.setServiceRt(false);
                }
            }
        } catch (AgentRemoteException e) {
            throw new PluginException("Something bad happened in the agent", e);
        } catch (AgentConnectionException e) {
            throw new PluginException("Could not connect to agent", e);
        }
    }

    /**
     * Get all of the URLs for a given service ID.
     * 
     * @return The data as a paged list of RtSvcReqValue objects.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<RtSvcReqValue> getUrlsForID(AppdefEntityID id) {
        // One value per service-request row of the service, converted by the DAO; the total size
        // is the list size, as no paging is applied.
        List<RtSvcReq> urlsLocal = rtSvcReqDao.findBySvc(id.getId());
        PageList<RtSvcReqValue> list = new PageList<RtSvcReqValue>();
        for (Iterator<RtSvcReq> i = urlsLocal.iterator(); i.hasNext();) {
            list.add(rtSvcReqDao.getRtSvcReqValue(i.next()));
        }

        list.setTotalSize(list.size());

        return list;
    }

    /**
     * Get data for the URLs of a given service ID
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<RtStat> getUrlDataForID(AppdefEntityID id, long begin, long end, int svcType) {
        // Each URL row yields one RtStat for the service, folded by recompute over that URL's
        // stats in the range and type; URLs with no matching stats are left out, so the list can
        // be shorter than the URL count.
        Integer intID = id.getId();
        List<RtSvcReq> urlsLocal = rtSvcReqDao.findBySvc(intID);
        PageList<RtStat> list = new PageList<RtStat>();

        // Now we've got the IDs, stitch it together.
        for (Iterator<RtSvcReq> i = urlsLocal.iterator(); i.hasNext();) {
            List<RtRequestStat> reqs = rtRequestStatDao.findBySvcIDDateType(i.next(), begin, end, svcType);

            if (!reqs.isEmpty()) {
                RtStat rs = new RtStat(intID);

                for (Iterator<RtRequestStat> j = reqs.iterator(); j.hasNext();) {
                    RtRequestStat statLocal = j.next();
                    rs.recompute(statLocal.getRequestStat());
                }

                list.add(rs);
            }
        }

        list.setTotalSize(list.size());

        return list;
    }
    
    /**
     * Get Details for a given service ID
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<RtStat> getDetailsForID(AppdefEntityID id) {
        // Every stat of every URL of the service, flattened into one unpaged list in DAO order.
        List<RtSvcReq> urlsLocal = rtSvcReqDao.findBySvc(id.getId());
        PageList<RtStat> list = new PageList<RtStat>();

        for (Iterator<RtSvcReq> i = urlsLocal.iterator(); i.hasNext();) {
            List statList = rtRequestStatDao.findBySvcID(i.next());
            for (Iterator<RtRequestStat> j = statList.iterator(); j.hasNext();) {
                RtRequestStat statLocal = j.next();
                list.add(statLocal.getRequestStat());
            }
        }

        list.setTotalSize(list.size());

        return list;
    }

    /**
     * Get Details for a given service ID and URL
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<RtStat> getDetailsForID(AppdefEntityID id,
                                            String url)
    {
        // Looks up the one row for this URL and service, then lists all its stats with no time
        // limit.
        RtSvcReq local = rtSvcReqDao.findByUrlAndSvc(url, id.getId());
        PageList<RtStat> list = new PageList<RtStat>();

        List<RtRequestStat> statList = rtRequestStatDao.findBySvcID(local);
        for (Iterator<RtRequestStat> i = statList.iterator(); i.hasNext();) {
            RtRequestStat statLocal = i.next();
            list.add(statLocal.getRequestStat());
        }

        list.setTotalSize(list.size());

        return list;
    }

    /**
     * Sends the entity's merged responsetime config to the agent to reschedule collection of the
     * kind named by eu; encoding and agent failures become PluginException.
     */
    @Override
	public void updateCollection(AuthzSubject subject,
                                 AppdefEntityID id,
                                 ConfigResponse response,
                                 boolean eu)
        throws PermissionException, PluginException, AppdefEntityNotFoundException,
               AgentNotFoundException, ConfigFetchException {

        try {
            AppdefEntityValue aval = new AppdefEntityValue(id, subject);
            String productName = aval.getTypeName();
            String idString = id.getId().toString();
            ConfigResponse mergedResponse =
                configManager.getMergedConfigResponse(subject, "responsetime", id, true);
            RtCommandsClient client = getClient(id);
            client.reScheduleRt(idString, productName, mergedResponse, new Boolean(eu));
        } catch ( EncodingException e ) {
            throw new PluginException("unable to decode config",e);
        } catch (AgentRemoteException e) {
            throw new PluginException("Something bad happened in the agent", e);
        } catch (AgentConnectionException e) {
            throw new PluginException("Could not connect to agent", e);
        }
    }

    /**
     * @return The data as a paged list of {@link RtStat} objects.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<RtStat> getDetailsByTime(AppdefEntityID id, long begin, long end) {
        // Stats of the service between begin and end as the DAO finds them, unpaged, with the
        // total size equal to the list size.
        PageList<RtStat> page = new PageList<RtStat>();
        List<RtRequestStat> locals = rtRequestStatDao.findBySvcAndDate(id.getId(), new Long(begin), new Long(end));
        for (Iterator<RtRequestStat> i = locals.iterator(); i.hasNext();) {
           RtRequestStat statLocal = i.next();
           page.add(statLocal.getRequestStat());
        }

        page.setTotalSize(page.size());
        return page;
    }

    /**
     * Get the segmented URL data for a list of services, split into
     * intervals
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<PerformanceSummary> getSegmentedUrlData(AppdefEntityID[] services, 
                                                            long begin, long end,
                                                            long interval, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException {

        // Returns eight summaries, one per bucket of the application interval query, each with a
        // single type-1 segment; the bucket boundaries come from begin and interval.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        PageList<PerformanceSummary> summaries = new PageList<PerformanceSummary>();
        
        // No services gives an empty list, which also keeps the IN list in the SQL from being
        // empty.
        if (services.length == 0) {
            return summaries;
        }

        try {
            conn = dbUtil.getConnection();

            increment(conn);

            // IDs are written into the SQL text rather than bound: IDs 4 and 9 become "4, 9".
            StringBuffer ids = new StringBuffer();
            for (int cv=0; cv<services.length; cv++) {
                // Build up our list of IDs to pass through the query
                if (cv == 0) {
                    ids.append(services[cv].getID());
                } else {
                    ids.append(", "+services[cv].getID());
                }
                
            }
            
            String sql = StringUtil.replace(PRE_SQL_LOAD_DATA_AGG_APP_INTERVAL,
                                            "@@IDS@@", ids.toString());
                        
            sql = StringUtil.replace(sql, "@@BEGIN@@", new Long(begin).toString());
            sql = StringUtil.replace(sql, "@@INTERVAL@@", new Long(interval).toString());
            
            stmt = conn.createStatement();
            StopWatch timer = new StopWatch();
            rs = stmt.executeQuery(sql);

            if (log.isDebugEnabled()) {
                log.debug("getSegmentedUrlData(): " + timer);
                log.debug("SQL: " + sql);
            }

            // Loop through and extract the data
            PerformanceSummary perf;
            // done turns true once rows run out; since rows arrive sorted by i, one pass matches
            // each bucket in turn.
            boolean done = !rs.next();
            
            for (int idx=0; idx<=7; idx++) {
                // A bucket with a row gets its average, with LOW and PEAK held at 1; a bucket
                // without one gets NaN in all three. Rows for buckets 0 and 3 only give averages
                // at positions 0 and 3 and NaN summaries at the other six.
                if (!done && rs.getInt("i") == idx) 
                {
                    perf = createPerfSummary(fillOutSegInfo(1, new Integer(1), "LOW"), 
                                             fillOutSegInfo(rs.getDouble("rstatAvg"), new Integer(1),  "AVG"),
                                             fillOutSegInfo(1, new Integer(1), "PEAK"),
                                             (AppdefEntityValue)null, null, 0, 0);
                    done = !rs.next();
                } else {
                    perf = createPerfSummary(fillOutSegInfo(Double.NaN,new Integer(1), "LOW"),
                                             fillOutSegInfo(Double.NaN,new Integer(1), "AVG"),
                                             fillOutSegInfo(Double.NaN,new Integer(1), "PEAK"),
                                             (AppdefEntityValue)null, null, 0, 0);
                }
                summaries.add(perf);
            }
        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: ", e);
        } finally {
            DBUtil.closeResultSet(this.ctx, rs);
            DBUtil.closeStatement(this.ctx, stmt);
            DBUtil.closeJDBCObjects(this.ctx, conn, null, null);
            decrement(conn);
        }
        
        return summaries;
    }
    
    /**
     * Get the segmented URL data for a list of services
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<PerformanceSummary> getSegmentedUrlData(AppdefEntityValue parent,
                                                            List<AppdefResourceValue> services, long begin,
                                                            long end, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException
    {

        // Summarizes each URL seen across the given services: one summary per URL, with LOW, AVG
        // and PEAK segments for each type, sorted by the page control's column and paged in
        // memory.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        PageList<PerformanceSummary> summaries = new PageList<PerformanceSummary>();
        
        if (services.isEmpty()) {
            return summaries;
        }

        // One placeholder per service, so three services give " ?, ?, ?"; the IDs are bound in the
        // same order, then begin and end.
        Iterator<AppdefResourceValue> it = services.iterator();
        it.next();

        StringBuffer replacement = 
            new StringBuffer(" ?");
        
        while (it.hasNext()) {
            it.next();
            replacement.append(", ?");
        }
        
        StringBuffer sql = new StringBuffer(StringUtil.replace(SQL_APPLICATION_AGGREGATE, 
                                            "@@REPLACE@@", replacement.toString()));
        
        // The ORDER BY lands after the GROUP BY and sorts single type rows, before they are merged
        // by URL.
        sql.append(getSortOrder(pc));

        try {
            conn = dbUtil.getConnection();

            increment(conn);
     
            ps = conn.prepareStatement(sql.toString());
            
            int i=1;

            it = services.iterator();
            while (it.hasNext()) {
                AppdefResourceValue child = it.next();
                ps.setInt(i++, child.getEntityId().getID());
            }

            ps.setLong(i++, begin);
            ps.setLong(i++, end);
            
            StopWatch timer = new StopWatch();
            rs = ps.executeQuery();

            if (log.isDebugEnabled()) {
                log.debug("getSegmentedUrlData(): " + timer);
                log.debug("SQL: " + sql);
            }

            // A URL's rows need not be adjacent (they are sorted by the page control's column), so
            // every row is gathered into its URL's summary, URLs in the order they first appear; the
            // page is then cut from those summaries and the total size is the number of URLs.
            Map<String, PerformanceSummary> urls = new LinkedHashMap<String, PerformanceSummary>();
            while (rs.next()) {
                String url = rs.getString("summaryURL");
                PerformanceSummary perf = urls.get(url);
                if (perf == null) {
                    // Each new URL starts with segments for types 1 to 3 set to 0, so a type with
                    // no row reads as 0 instead of being absent. Its request count is that of its
                    // busiest type (a request passes through several types).
                    SegmentInfo slow = new SegmentInfo("LOW"); 
                    SegmentInfo savg = new SegmentInfo("AVG");
                    SegmentInfo speak = new SegmentInfo("PEAK");
                    for (int t=1; t<4; t++) {
                        slow.addSegment(t-1, new Segment(t,0));
                        savg.addSegment(t-1, new Segment(t,0));
                        speak.addSegment(t-1, new Segment(t,0));
                    }
                    perf = createPerfSummary(slow, savg, speak, url, parent, 1, 0);
                    urls.put(url, perf);
                }
                int type = rs.getInt("SVCTYPE");
                // Counts of 40, 40 and 25 over three type rows leave 40.
                perf.setRequestCount(Math.max(perf.getRequestCount(), rs.getInt("maxCount")));
                // Overwrites the zero placeholder in this type's slot with the row's values.
                perf.getLow().addSegment(type-1, new Segment(type, rs.getDouble("rstatMin")));
                perf.getAvg().addSegment(type-1, new Segment(type, rs.getDouble("subAvg")));
                perf.getPeak().addSegment(type-1, new Segment(type, rs.getDouble("rstatMax")));
            }

            // A page size of -1 means the whole list.
            List<PerformanceSummary> all = new ArrayList<PerformanceSummary>(urls.values());
            // With page number 2, page size 10 and 25 URLs, from is 20 and to is 25, giving five
            // summaries; a page past the end gives from and to both 25 and an empty page.
            int from = (pc.getPagesize()>=0) ? Math.min(all.size(), pc.getPagenum() * pc.getPagesize()) : 0;
            int to = (pc.getPagesize()>=0) ? Math.min(all.size(), from + pc.getPagesize()) : all.size();
            summaries.addAll(all.subList(from, to));
            summaries.setTotalSize(all.size());

        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: " +
                                      e, e);
        } finally {
            DBUtil.closeJDBCObjects(this.ctx, conn, ps, rs);
            decrement(conn);
        }
        
        return summaries;
    }

    /**
     * Get performance data for a list of servers
     * 
     * @return The data as a paged list of PerformanceSummary objects.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<PerformanceSummary> getAggPerformanceByServer(AuthzSubject subject,
                                                                  AppdefEntityValue parent,
                                                                  List<Server> servers, long begin,
                                                                  long end, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException {

        // One summary per server and service type over the server's services, each naming the
        // server as me and parent as parent; a second query built from the same fragments gives
        // the total size.
        Connection conn = null;
        PreparedStatement ps = null;
        PreparedStatement psCount = null;
        ResultSet rs = null;
        PageList<PerformanceSummary> summaries = new PageList<PerformanceSummary>();
        Map<Integer, Server> map = new HashMap<Integer, Server>();

        StringBuffer sql = new StringBuffer(PRE_SQL_LOAD_DATA_AGG_SERVER);
        StringBuffer sqlCount = new StringBuffer(PRE_SQL_COUNT_DATA_AGG_SERVER);

        if (servers.isEmpty()) {
            return summaries;
        }

        // Server placeholders come first, one per server, and are bound in list order.
        Iterator<Server> it = servers.iterator();
        it.next();
        sql.append(" ?");
        sqlCount.append(" ?");

        while (it.hasNext()) {
            it.next();
            sql.append(", ?");
            sqlCount.append(", ?");
        }
        // An application's figures are over its own services, bound after the servers.
        AppdefEntityID[] own = parent.getID().isApplication() ? parent.getFlattenedServiceIds() : new AppdefEntityID[0];
        // Two servers and an application of three services give "IN ( ?, ?) AND svc.ID IN ( ?, ?,
        // ?)" followed by the WHERE fragment, and nine parameters: five IDs, then begin, end, 2
        // and 3. Other parents add no second list.
        for (int o = 0; o < own.length; o++) {
            sql.append(o == 0 ? ") AND svc.ID IN ( ?" : ", ?");
            sqlCount.append(o == 0 ? ") AND svc.ID IN ( ?" : ", ?");
        }

        sql.append(POST_SQL_LOAD_DATA_AGG_SERVER);
        sqlCount.append(POST_SQL_LOAD_DATA_AGG_SERVER);

        // Only the load query is sorted; the count query is left unordered.
        sql.append(getSortOrder(pc));

        try {
            conn = dbUtil.getConnection();

            increment(conn);

            try {
                ps = conn.prepareStatement(sql.toString());
                int i = 1;

                it = servers.iterator();
                while (it.hasNext()) {
                    Server child = it.next();

                    int id = child.getEntityId().getID();
                    ps.setInt(i++, id);
                    // Maps each bound server ID to its Server, so each row's SERVER_ID, which can
                    // only come from this IN list, finds its object.
                    map.put(new Integer(id), child);
                }
                for (AppdefEntityID o : own) {
                    ps.setInt(i++, o.getID());
                }

                ps.setLong(i++, begin);
                ps.setLong(i++, end);
                ps.setInt(i++, 2);
                ps.setInt(i++, 3);

                StopWatch timer = new StopWatch();
                rs = ps.executeQuery();

                if (log.isDebugEnabled()) {
                    log.debug("getAggPerformanceByServer(): " + timer);
                    log.debug("SQL: " + sql);
                }
    
                // Rows are read from the position DBUtil.seek sets for pc, up to the page size or
                // to the end for a negative size.
                DBUtil.seek(rs, pc);
    
                PerformanceSummary perf;
                // Fetch out our rows
                int pageSize = (pc.getPagesize()>=0)?pc.getPagesize():Integer.MAX_VALUE;
                for (int idx=0; idx<pageSize && rs.next(); idx++) {
                    Server server = map.get(new Integer(rs.getInt("SERVER_ID")));
                    AppdefEntityValue aeval = new AppdefEntityValue(server.getEntityId(), subject);
                    // Each row has a single type, so each info has one segment in that type's
                    // slot; numURLS and the summed count become the URL and request counts.
                    perf = createPerfSummary(fillOutSegInfo(rs.getDouble("rstatMin"), rs.getInt("SVCTYPE"), "LOW"), 
                                             fillOutSegInfo(rs.getDouble("rstatAvg"),rs.getInt("SVCTYPE"),  "AVG"),
                                             fillOutSegInfo(rs.getDouble("rstatMax"), rs.getInt("SVCTYPE"), "PEAK"),
                                             aeval, parent, rs.getInt("numURLS"), rs.getInt("rstatSumCount"));
    
                    summaries.add(perf);
                }
            } finally {
                DBUtil.closeJDBCObjects(this.ctx, null, ps, rs);
            }

            // Binds the same IDs and values in the same order, since the count SQL has the same
            // placeholders.
            try {
                psCount = conn.prepareStatement(sqlCount.toString());

                int i = 1;

                it = servers.iterator();
                while (it.hasNext()) {
                    Server child = it.next();

                    int id = child.getEntityId().getID();
                    psCount.setInt(i++, id);
                }
                for (AppdefEntityID o : own) {
                    psCount.setInt(i++, o.getID());
                }

                psCount.setLong(i++, begin);
                psCount.setLong(i++, end);
                psCount.setInt(i++, 2);
                psCount.setInt(i++, 3);

                StopWatch timer = new StopWatch();
                rs = psCount.executeQuery();

                if (log.isDebugEnabled()) {
                    log.debug("getAggPerformanceByServer(): "+timer);
                    log.debug("SQL: "+sqlCount);
                }

                // The count query is grouped like the rows, one row per server and service type,
                // so the total size is the sum over its rows.
                int total = 0;
                while (rs.next()) {
                    total += rs.getInt(1);
                }
                summaries.setTotalSize(total);

            } finally {
                DBUtil.closeJDBCObjects(this.ctx, null, psCount, rs);
            }

        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: " +
                                      e, e);
        } finally {
            DBUtil.closeConnection(this.ctx, conn);
            decrement(conn);
        }

        return summaries;
    }

    /**
     * Get performance data for each service type for a list of services,
     * split into intervals
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<PerformanceSummary> getAggPerformanceByService(AuthzSubject subject,
                                                                   List children,
                                                                   long begin, long end,
                                                                   long interval, PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException {

        // Eight bucket summaries over the given services like the array form of
        // getSegmentedUrlData, but from the per-type query, so a bucket can hold segments for
        // types 2 and 3.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        PageList<PerformanceSummary> summaries = new PageList<PerformanceSummary>();
                
        try {
            conn = dbUtil.getConnection();
            increment(conn);

            StringBuffer ids = new StringBuffer();
            // Empty children return before any SQL; the connection opened above is still closed by
            // the finally block.
            if (children.isEmpty()) {
                return summaries;
            }

            Iterator<AppdefResourceValue>  it = children.iterator();
            AppdefResourceValue child = it.next();
            int id = child.getEntityId().getID();

            // IDs go into the SQL text, first without a separator and then each after ", ".
            ids.append(id);

            while (it.hasNext()) {
                child = it.next();
                id = child.getEntityId().getID();

                ids.append(", " + id);
            }

            String sql = StringUtil.replace(PRE_SQL_LOAD_DATA_AGG_SERVICE_INTERVAL,
                                            "@@IDS@@", ids.toString());
            
            sql = StringUtil.replace(sql, "@@BEGIN@@", new Long(begin).toString());
            sql = StringUtil.replace(sql, "@@INTERVAL@@", new Long(interval).toString());

            stmt = conn.createStatement();
            StopWatch timer = new StopWatch();
            rs = stmt.executeQuery(sql);

            if (log.isDebugEnabled()) {
                log.debug("getAggPerformanceByService(): " + timer);
                log.debug("SQL: " + sql);
            }
            // Loop through and extract the data
            PerformanceSummary perf;
            boolean done = !rs.next();

            for (int idx=0; idx<=7; idx++) {
                if (!done && rs.getInt("i") == idx) 
                {
                    // The first row's type fills the first segment through fillOutSegInfo; LOW and
                    // PEAK are held at 1 here as well.
                    perf = createPerfSummary(fillOutSegInfo(1, rs.getInt("SVCTYPE"), "LOW"), 
                                             fillOutSegInfo(rs.getDouble("rstatAvg"), rs.getInt("SVCTYPE"),  "AVG"),
                                             fillOutSegInfo(1, rs.getInt("SVCTYPE"), "PEAK"),
                                             (AppdefEntityValue)null, null, 0, 0);
                    done = !rs.next();
                    // A bucket has a row per service type, over all the services; its further
                    // rows fill the segments of their types in the same summary.
                    while (!done && rs.getInt("i") == idx) {
                        int type = rs.getInt("SVCTYPE");
                        perf.getLow().addSegment(type-1, new Segment(type, 1));
                        perf.getAvg().addSegment(type-1, new Segment(type, rs.getDouble("rstatAvg")));
                        perf.getPeak().addSegment(type-1, new Segment(type, 1));
                        done = !rs.next();
                    }
                } else {
                    // Buckets with no rows become NaN summaries under type 1, so eight summaries
                    // come back in all.
                    perf = createPerfSummary(fillOutSegInfo(Double.NaN,new Integer(1), "LOW"),
                                             fillOutSegInfo(Double.NaN,new Integer(1), "AVG"),
                                             fillOutSegInfo(Double.NaN,new Integer(1), "PEAK"),
                                             (AppdefEntityValue)null, null, 0, 0);
                }
                summaries.add(perf);
            }
        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: " +
                                      e, e);
        } finally {
            DBUtil.closeJDBCObjects(this.ctx, conn, stmt, rs);
            decrement(conn);
        }

        return summaries;
    }

    /**
     * Get performance data for each service type for a list of services
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<PerformanceSummary> getAggPerformanceByService(AuthzSubject subject,
                                                                   List children,
                                                                   long begin, long end,
                                                                   PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException {

        // One summary per service and type, read from the sorted result a page at a time, with the
        // service as me and its server as parent; a second query gives the total size.
        Connection conn = null;
        PreparedStatement ps = null;
        PreparedStatement psCount = null;
        ResultSet rs = null;
        PageList<PerformanceSummary> summaries = new PageList<PerformanceSummary>();
        Map<Integer, AppdefResourceValue> map = new HashMap<Integer, AppdefResourceValue>();

        StringBuffer sql = new StringBuffer(PRE_SQL_LOAD_DATA_AGG_SERVICE);
        StringBuffer sqlCount = new StringBuffer(PRE_SQL_COUNT_DATA_AGG_SERVICE);

        if (children.isEmpty()) {
            return summaries;
        }

        // One placeholder per child, in list order, for both the load and the count query.
        Iterator<AppdefResourceValue> it = children.iterator();
        it.next();
        sql.append(" ?");
        sqlCount.append(" ?");

        while (it.hasNext()) {
            it.next();
            sql.append(", ?");
            sqlCount.append(", ?");
        }

        sql.append(POST_SQL_LOAD_DATA_AGG_SERVICE_2_SVCTYPES);
        sqlCount.append(POST_SQL_LOAD_DATA_AGG_SERVICE_2_SVCTYPES);

        sql.append(getSortOrder(pc));

        try {
            conn = dbUtil.getConnection();
            increment(conn);

            try {
                ps = conn.prepareStatement(sql.toString());
            

                int i = 1;

                it = children.iterator();
                while (it.hasNext()) {
                    AppdefResourceValue child = it.next();

                    int id = child.getEntityId().getID();
                    ps.setInt(i++, id);
                    map.put(new Integer(id), child);
                }

                // begin, end and the two service types follow the IDs, matching the placeholder
                // order of the closing fragment.
                ps.setLong(i++, begin);
                ps.setLong(i++, end);
                ps.setInt(i++, 2);
                ps.setInt(i++, 3);
            
                if (log.isDebugEnabled()) {
                    log.debug("SQL: " + sql);
                }
                StopWatch timer = new StopWatch();
                rs = ps.executeQuery();
            
                if (log.isDebugEnabled()) {
                    log.debug("getAggPerformanceByService(): " + timer);
                }
            
                DBUtil.seek(rs, pc);
            
                PerformanceSummary perf;
                // Fetch out our rows
                int pageSize = (pc.getPagesize()>=0)?pc.getPagesize():Integer.MAX_VALUE;
                for (int idx=0; idx<pageSize && rs.next(); idx++) {
                    // Each row's SERVICEID finds its child in the map and is cast to ServiceValue,
                    // whose server gives the parent, so every child passed in must be a
                    // ServiceValue.
                    ServiceValue
                        serviceValue = (ServiceValue)map
                                                        .get(new Integer(rs
                                                                             .getInt("SERVICEID")));
                    AppdefEntityValue aeval;
                    aeval = new AppdefEntityValue(serviceValue.getEntityId(), subject);
                    AppdefEntityValue parent;
                    parent = new AppdefEntityValue(serviceValue.getServer().getEntityId(), subject);
                    perf = createPerfSummary(fillOutSegInfo(rs.getDouble("rstatMin"), rs.getInt("SVCTYPE"), "LOW"), 
                       fillOutSegInfo(rs.getDouble("rstatAvg"),rs.getInt("SVCTYPE"),  "AVG"),
                       fillOutSegInfo(rs.getDouble("rstatMax"), rs.getInt("SVCTYPE"), "PEAK"),
                     aeval, parent, rs.getInt("numURLS"), rs.getInt("rstatSumCount"));
                    summaries.add(perf);
                }
            } finally {
                DBUtil.closeJDBCObjects(this.ctx, null, ps, rs);
            }

            try {
                psCount = conn.prepareStatement(sqlCount.toString());

                int i = 1;

                it = children.iterator();
                while (it.hasNext()) {
                    AppdefResourceValue child = it.next();

                    int id = child.getEntityId().getID();

                    psCount.setInt(i++, id);
                }

                psCount.setLong(i++, begin);
                psCount.setLong(i++, end);
                psCount.setInt(i++, 2);
                psCount.setInt(i++, 3);

                StopWatch timer = new StopWatch();
            
                if (log.isDebugEnabled()) {
                    log.debug("SQL: " + sqlCount);
                }
            
                rs = psCount.executeQuery();
                if (log.isDebugEnabled()) {
                    log.debug("getAggPerformanceByService(): " + timer);
                }

                // The count query is grouped like the rows, one row per service and service type,
                // so the total size is the sum over its rows.
                int total = 0;
                while (rs.next()) {
                    total += rs.getInt(1);
                }
                summaries.setTotalSize(total);
            } finally {
                DBUtil.closeJDBCObjects(this.ctx, null, psCount, rs);
            }

        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: " +
                                      e, e);
        } finally {
            DBUtil.closeConnection(this.ctx, conn);
            decrement(conn);
        }

        return summaries;
    }

    /**
     * Get the performance data for a list of service
     * 
     * @return The data as a paged list of PerformanceSummary objects.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public PageList<PerformanceSummary> getServicesPerformance(AuthzSubject subject, 
                                                               AppdefEntityValue service,
                                                               long begin, long end,
                                                               PageControl pc)
        throws AppdefEntityNotFoundException, PermissionException {
        
        // Rows per URL and type of the one service; each summary names the URL as me and the
        // service as parent, with a URL count of 1.
        AppdefEntityID id = service.getID();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        PageList<PerformanceSummary> summaries = new PageList<PerformanceSummary>();
        
        String sql = SQL_LOAD_DATA_BY_SERVICE_2_SVCTYPES;
        String sqlCount = SQL_COUNT_DATA_BY_SERVICE;

        // Only the load query is sorted; the count query gives a single total.
        sql = sql + getSortOrder(pc);

        try {
            conn = dbUtil.getConnection();

            increment(conn);
     
            ps = conn.prepareStatement(sql);
            int i = 1;

            // Service ID first, then begin, end, 2 and 3, in placeholder order.
            ps.setInt(i++, id.getID());            
            ps.setLong(i++, begin);
            ps.setLong(i++, end);
            ps.setInt(i++, 2);
            ps.setInt(i++, 3);
             
            StopWatch timer = new StopWatch();
            rs = ps.executeQuery();
            if (log.isDebugEnabled()) {
                log.debug("getAggPerformanceByService(): " + timer);
                log.debug("SQL: " + sql);
            }      

            DBUtil.seek(rs, pc);
            
            PerformanceSummary perf;
            // Fetch out our rows
            int pageSize = (pc.getPagesize()>=0)?pc.getPagesize():Integer.MAX_VALUE;
            for (int idx=0; idx<pageSize && rs.next(); idx++) {
                perf = createPerfSummary(fillOutSegInfo(rs.getDouble("rstatMin"), rs.getInt("SVCTYPE"), "LOW"), 
                                         fillOutSegInfo(rs.getDouble("rstatAvg"),rs.getInt("SVCTYPE"),  "AVG"),
                                         fillOutSegInfo(rs.getDouble("rstatMax"), rs.getInt("SVCTYPE"), "PEAK"),
                                         rs.getString("URL"),service, 1, rs.getInt("rstatSumCount")); 
                summaries.add(perf);
            }

            // The first statement and result are closed before the count statement reuses ps and
            // rs on the same connection.
            DBUtil.closeJDBCObjects(this.ctx, null, ps, rs);
            decrement(conn);
            ps = conn.prepareStatement(sqlCount);

            i = 1;

            ps.setInt(i++, id.getID());
            ps.setLong(i++, begin);
            ps.setLong(i++, end);
            ps.setInt(i++, 2);
            ps.setInt(i++, 3);
            timer = new StopWatch();
            rs = ps.executeQuery();
            if (log.isDebugEnabled()) {
                log.debug("getAggPerformanceByService(): " + timer);
                log.debug("SQL: " + sqlCount);
            }      

            // The count query has no GROUP BY, so it yields one row holding the number of distinct
            // URL and type pairs.
            if (rs.next()) {
                summaries.setTotalSize(rs.getInt(1));
            } else {
                summaries.setTotalSize(0);
            }

        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: " +
                                      e, e);
        } finally {
            DBUtil.closeJDBCObjects(this.ctx, conn, ps, rs);
        }
        
        return summaries;
    }

    /**
     * @return Map of summary data by service type.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public Map<Integer, PageList<PerformanceSummary>>
        getSegmentedUrlPerformance(

        AuthzSubject subject, 
        AppdefEntityValue entity, 
        String url,
        long begin,
        long end,
        PageControl pc)
            throws PermissionException, AppdefEntityNotFoundException {

        // Builds a value for every service flattened from entity, so the query covers all of them
        // for the given URL.
        List<AppdefEntityValue> services;

        AppdefEntityID appId = entity.getID();
        AppdefEntityValue app = new AppdefEntityValue(appId, subject);
        AppdefEntityID[] serviceIds = app.getFlattenedServiceIds();

        services = new ArrayList<AppdefEntityValue>();
        for(int i=0;i<serviceIds.length;i++)
            services.add(new AppdefEntityValue(
                serviceIds[i] ,subject));
    
        Connection conn = null;
        PreparedStatement ps = null;
        PreparedStatement psCount = null;
        ResultSet rs = null;
        Map<Integer, AppdefEntityValue> map = new HashMap<Integer, AppdefEntityValue>();
        // Result keyed by service type; each list holds that type's summaries in query order.
        Map<Integer, PageList<PerformanceSummary>>
            dataMap = new HashMap<Integer, PageList<PerformanceSummary>>();

        StringBuffer sql = new StringBuffer(PRE_SQL_URL_SVC_MAP);
        StringBuffer sqlCount = new StringBuffer(PRE_SQL_COUNT_URL_SVC_MAP);

        // An entity with no services gives an empty map and runs no query.
        if (services.isEmpty()) {
            return dataMap;
        }
        Iterator<AppdefEntityValue> it = services.iterator();

        sql.append(" ?");
        sqlCount.append(" ?");
        it.next();

        while (it.hasNext()) {
            sql.append(", ?");
            sqlCount.append(", ?");
            it.next();
        }

        sql.append(POST_SQL_URL_SVC_MAP);
        sqlCount.append(POST_SQL_URL_SVC_MAP);

        sql.append(getSortOrder(pc));

        try {
            conn = dbUtil.getConnection();

            increment(conn);
     
            ps = conn.prepareStatement(sql.toString());
            int i = 1;

            // URL first, then each service ID, then begin and end; no type is bound here, as the
            // closing fragment has no type filter.
            ps.setString(i++, url);
            it = services.iterator();            
            while (it.hasNext()) {
                AppdefEntityValue child = it.next();
                int id = child.getID().getID();
                ps.setInt(i++, id);
                map.put(id, child);
            }

            ps.setLong(i++, begin);
            ps.setLong(i++, end);
             
            StopWatch timer = new StopWatch();
            rs = ps.executeQuery();
            if (log.isDebugEnabled()) {
                log.debug("getSegmentedUrlPerformance(): " + timer);
                log.debug("SQL: " + sql);
            }      

            DBUtil.seek(rs, pc);
            
            PerformanceSummary perf;
            // Fetch out our rows
            int pageSize = (pc.getPagesize()>=0)?pc.getPagesize():Integer.MAX_VALUE;
            for (int idx=0; idx<pageSize && rs.next(); idx++) {
                AppdefEntityValue aeval = map.get(new Integer(rs.getInt("SERVICEID")));
                // One summary per service and type row for this URL, with the URL as me and the
                // service as parent.
                perf = createPerfSummary(fillOutSegInfo(rs.getDouble("rstatMin"), rs.getInt("SVCTYPE"), "LOW"), 
                                         fillOutSegInfo(rs.getDouble("rstatAvg"),rs.getInt("SVCTYPE"),  "AVG"),
                                         fillOutSegInfo(rs.getDouble("rstatMax"), rs.getInt("SVCTYPE"), "PEAK"),
                                         url, aeval, 1, rs.getInt("rstatSumCount")); 
                Integer mapKey = new Integer(rs.getInt("SVCTYPE")); 
                PageList<PerformanceSummary>
                    perfData = dataMap.get(mapKey);
                // A type's list is created on its first row; the put is repeated on later rows
                // with the same list.
                if (perfData == null) {
                    perfData = new PageList<PerformanceSummary>();
                }
                perfData.add(perf);
                dataMap.put(mapKey, perfData);
            }

            // The load statement is closed before the count statement is prepared; the connection
            // stays open for it.
            DBUtil.closeJDBCObjects(this.ctx, null, ps, rs);
            decrement(conn);
            psCount = conn.prepareStatement(sqlCount.toString());

            i = 1;
            psCount.setString(i++, url);
            it = services.iterator();
            while (it.hasNext()) {
                AppdefEntityValue child = it.next();
                int svcId = child.getID().getID();
                psCount.setInt(i++, svcId);
            }

            psCount.setLong(i++, begin);
            psCount.setLong(i++, end);
            // Reset so the logged time covers only the count query.
            timer.reset();

            rs = psCount.executeQuery();
            if (log.isDebugEnabled()) {
                log.debug("getSegmentedUrlPerformance(): " + timer);
                log.debug("SQL: " + sqlCount);
            }      

            // The count query has a row per service and type; each adds to its type's list.
            while (rs.next()) {
                // Rows of a type that had no load row on this page find no list and are skipped.
                PageList<PerformanceSummary> perfData = dataMap.get(rs.getInt("SVCTYPE"));
                if (perfData != null) {
                    perfData.setTotalSize(perfData.getTotalSize() + rs.getInt(1));
                }
            }

        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: " +
                                      e, e);
        } finally {
            DBUtil.closeJDBCObjects(this.ctx, conn, psCount, rs);
        }
        
        return dataMap;
    }

    /**
     * Get a list of IDs where those IDs haven't had any URLs inserted in the
     * last number of measurement intervals
     *
     * @return Array of IDs that haven't had any data inserted
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public Integer[] getIdsWithoutData(long current, int cycles) {
        // Returns IDs of services with service or end-user collection on and no stat beginning
        // after current minus cycles times 180,000 ms. With current 1,000,000,000 and cycles 5 the
        // cutoff is 999,100,000, so a service whose latest stat began at 999,000,000 is returned.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = this.dbUtil.getConnection();
            // The true literal comes from DBUtil for this connection's database and is written
            // into the SQL text.
            String dbTrueValue = DBUtil.getBooleanValue(true, conn);
            
            StringBuffer sqlbuf = new StringBuffer(
                                                   "SELECT ID " +
                                                   "FROM EAM_SERVICE svc " +
                                                   "WHERE NOT EXISTS ( " +
                                                   "SELECT svcreq.SERVICEID " +
                                                   "FROM EAM_SERVICE_REQUEST svcreq, EAM_REQUEST_STAT rstat " +
                                                   "WHERE svc.ID = svcreq.SERVICEID " +
                                                   "AND svcreq.ID = rstat.SVCREQ_ID " +
                                                   "AND rstat.BEGINTIME > (? - ? * 180000)) " +
                                                   "AND (svc.SERVICE_RT = "+dbTrueValue+" " +
                                                   "OR svc.ENDUSER_RT = "+dbTrueValue+")");
            
            stmt = conn.prepareStatement(sqlbuf.toString());
            int i = 1;

            stmt.setLong(i++, current);
            stmt.setInt(i++, cycles);
            StopWatch timer = new StopWatch();
            rs = stmt.executeQuery();
            if (log.isDebugEnabled()) {
                log.debug("getIdsWithoutData(): " + timer);
                log.debug("SQL: " + sqlbuf);
            }      
            
            List<Integer> validList = new ArrayList<Integer>();
            
            while (rs.next()) {
                int curr = rs.getInt(1);
                validList.add(new Integer(curr));
            }
            
            return validList.toArray(new Integer[0]);
        } catch (SQLException e) {
            throw new SystemException("Error fetching RT performance data: " +
                                      e, e);
        } finally {
            DBUtil.closeJDBCObjects(this.ctx, conn, stmt, rs);
        }
    }
    
    /**
     * @return true if RT is enabled, false otherwise.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public boolean isRtEnabled(AuthzSubject subject, org.hyperic.hq.appdef.server.session.Service svc, boolean eu )
        throws AppdefEntityNotFoundException, PermissionException, AgentNotFoundException, PluginException {
        // Reads the flag from the passed service only; the agent is not asked.
        if ( eu ) {
            return svc.isEndUserRt();
        } else {
            return svc.isServiceRt();
        }
    }
    
    /**
     * @return true if end user is supported by plugin for given type, false otherwise.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public boolean isEndUserSupported(AuthzSubject subject, AppdefEntityID id)
        throws PermissionException, PluginException, AppdefEntityNotFoundException {
        // Support is decided by the plugin manager from the entity's type name.
        AppdefEntityValue aval = new AppdefEntityValue(id, subject);
        String productName = aval.getTypeName();
        return rtPluginManager.supportsEndUser( productName );
    }

    /**
     * @return true if service Response Time is supported by plugin for given 
     * type, false otherwise.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public boolean isAnySupported(AuthzSubject subject, AppdefEntityID id) 
        throws AppdefEntityNotFoundException, PermissionException {
        AppdefEntityValue aval = new AppdefEntityValue(id, subject);
        String productName = aval.getTypeName();
        return rtPluginManager.supportsAny( productName );
    }

    /**
     * @return true if service Response Time is supported for any service of 
     * the given type.
     */
    @Override
	@Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public boolean isAnySupported(AuthzSubject subject, AppdefResourceTypeValue type) {
        // Same check keyed directly by the resource type's name.
        return rtPluginManager.supportsAny( type.getName() );
    }

    /**
     * Builds the ORDER BY clause appended to the paged queries; any sort attribute other than the
     * three listed sorts by rstatAvg. An ascending request for the min case gives " ORDER BY
     * rstatMin ASC ".
     */
    private String getSortOrder(PageControl pc) {
        String orderBy = " ORDER BY ";
        String ascDesc = (pc.isAscending()) ? " ASC " : " DESC ";

        switch (pc.getSortattribute()) {
        default:
            orderBy += "rstatAvg" + ascDesc;
            break;
            
        case 25: // RT min
            orderBy += "rstatMin" + ascDesc;
            break;

        case 27: // RT max
            orderBy += "rstatMax" + ascDesc;
            break;

        case 24: // RT URL
            orderBy += "svcreq.URL" + ascDesc;
            break;
        }

        return orderBy;
    }

    private void increment(Connection conn) {
    }
    
    private void decrement(Connection conn) {
    }

    /*
     * If a service is deleted we must disable RT if it has been
     * enabled. 
     */
    @Override
    public void onApplicationEvent(ResourceDeleteRequestedEvent event) {
        // Finds the service behind the deleted resource; resources with no service give null and
        // are ignored.
        org.hyperic.hq.appdef.server.session.Service s = serviceDAO.findByResource(event.getResource());
        if (s != null && (s.isServiceRt() || s.isEndUserRt())) {
            try {
                log.info("Disabling RT for service id=" + event.getResource().getInstanceId());
                // Runs as the overlord subject; any failure is logged and not rethrown, so
                // handling the event does not throw.
                disableRtPlugin(authzSubjectManager.getOverlordPojo(), s.getServiceValue());
            } catch (Exception e) {
                log.error("Unable to disable RT for id=" + event.getResource().getInstanceId(), e);
            }
        }
    }
}
