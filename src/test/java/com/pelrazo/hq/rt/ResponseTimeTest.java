/*
 * Exercises response-time collection end to end. Stats go in through the manager and are read back
 * as raw rows and as per-URL, per-service and per-interval summaries. Enabling, disabling or
 * reconfiguring collection sends commands that the in-process agent records. setUp registers one
 * plugin type with end-user support and one without, builds servers over the new transport, over
 * the old transport and with no platform, and puts five services s1..s5 across them. It also makes
 * an application holding s1, s2 and s3, then loads a fixed set of stats around T0. Command tests
 * call mark() before acting and read only since(mark), so commands recorded earlier never count.
 */
package com.pelrazo.hq.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.bizapp.shared.ResponseTimeBoss;
import com.pelrazo.hq.rt.agent.client.RtCommandsClientFactory;
import com.pelrazo.hq.rt.shared.PerformanceSummary;
import com.pelrazo.hq.rt.shared.ResponseTimeManager;
import com.pelrazo.hq.rt.shared.RtSvcReqValue;
import com.pelrazo.hq.rt.shared.SegmentInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.agent.InProcessAgent;
import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.server.session.Application;
import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.server.session.ResourceRefreshZevent;
import org.hyperic.hq.appdef.server.session.ResourceUpdatedZevent;
import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.server.session.ServerType;
import org.hyperic.hq.appdef.server.session.Service;
import org.hyperic.hq.appdef.server.session.ServiceType;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefResourceTypeValue;
import org.hyperic.hq.appdef.shared.ConfigManager;
import org.hyperic.hq.appdef.shared.InvalidConfigException;
import org.hyperic.hq.appdef.shared.ServiceManager;
import org.hyperic.hq.appdef.shared.ServiceNotFoundException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.ResourceDeleteRequestedEvent;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.bizapp.server.session.ConfigValidator;
import org.hyperic.hq.bizapp.shared.AllConfigResponses;
import org.hyperic.hq.product.RtPluginManager;
import org.hyperic.hq.product.RtStat;
import org.hyperic.hq.product.shared.ProductManager;
import org.hyperic.hq.zevents.ZeventManager;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.jboss.remoting.transport.Connector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class ResponseTimeTest {

    /**
     * M is one minute in ms; most stats fall between T0 and END, three minutes later, and the last
     * two start exactly at END.
     */
    static final long T0 = 1_000_000_000L, M = 60_000L, END = T0 + 3 * M;
    static final String TAG = "rt" + System.nanoTime(), TYPE_A = TAG + "-eu", TYPE_B = TAG + "-svc";
    static final PageControl ALL = PageControl.PAGE_ALL;
    static ApplicationContext ctx;
    static JdbcTemplate jdbc;
    static ResponseTimeManager rt;
    static ResponseTimeBoss boss;
    static AuthzSubject admin;
    static int sid;
    static Integer typeAId;
    static AppdefEntityID s1, s2, s3, s4, s5, srv1, app;
    /**
     * The collection config shared by every enable call, with an interval of 60.
     */
    static ConfigResponse cfg = new ConfigResponse();

    /**
     * Every stat gets the same IP and spans exactly one minute from begin; type picks the segment
     * the stat feeds.
     */
    static RtStat stat(AppdefEntityID svc, String url, int type, double min, double max, double total, int n, long begin) {
        RtStat r = new RtStat(svc.getId(), type);
        r.setUrl(url);
        r.setIp("192.0.2.7/32");
        r.setMin(min);
        r.setMax(max);
        r.setTotal(total);
        r.setCount(n);
        r.setBegin(begin);
        r.setEnd(begin + M);
        return r;
    }

    static Server server(Session s, ServerType st, Boolean newTransport, String n) {
        Platform p = null;
        // A null flag makes a server with no platform or agent; otherwise the platform's agent
        // uses the new transport when the flag is true.
        if (newTransport != null) {
            Agent agent = new Agent("agent-" + TAG + n, 2144, "auth", TAG + n, newTransport);
            s.save(agent);
            p = new Platform();
            p.setName(TAG + n);
            p.setAgent(agent);
            s.save(p);
        }
        Server srv = new Server(TAG + n, p, st);
        s.save(srv);
        return srv;
    }

    static AppdefEntityID service(Session s, Server srv, ServiceType t, String n) {
        // The service is saved before its resource is created, because the resource takes the
        // service id as its instance id.
        Service svc = new Service(n + TAG, srv, t);
        s.save(svc);
        svc.setResource(ctx.getBean(ResourceManager.class).createResource(admin, s.get(ResourceType.class, 305), null,
            svc.getId(), svc.getName(), false, null));
        return svc.getEntityId();
    }

    @BeforeAll
    static void setUp() throws Exception {
        ctx = TestContext.start();
        jdbc = ctx.getBean(JdbcTemplate.class);
        rt = ctx.getBean(ResponseTimeManager.class);
        boss = ctx.getBean(ResponseTimeBoss.class);
        RtPluginManager pm = (RtPluginManager) ctx.getBean(ProductManager.class).getPluginManager("responsetime");
        // The flag marks end-user support: TYPE_A services report it and TYPE_B services do not,
        // while the -none type is never registered.
        pm.registerType(TYPE_A, true);
        pm.registerType(TYPE_B, false);
        TestContext.inTransaction(() -> {
            Session s = ctx.getBean(SessionFactory.class).getCurrentSession();
            admin = s.get(AuthzSubject.class, 1);
            ServiceType a = new ServiceType(TYPE_A), b = new ServiceType(TYPE_B), c = new ServiceType(TAG + "-none");
            ServerType st = new ServerType(TAG);
            Arrays.asList(a, b, c, st).forEach(s::save);
            typeAId = a.getId();
            // Server one reaches its agent over the new transport and server two over the old one;
            // the third server, made below, has no platform.
            Server one = server(s, st, true, "1"), two = server(s, st, false, "2");
            s1 = service(s, one, a, "a");
            s2 = service(s, one, b, "b");
            // s5 sits on srv1 with s1 and s2 but stays out of the application, so server and
            // application figures differ by s5 alone.
            s5 = service(s, one, a, "e");
            s3 = service(s, two, a, "c");
            s4 = service(s, server(s, st, null, "3"), c, "d");
            srv1 = one.getEntityId();
            Application ap = new Application(TAG);
            // The application holds s1, s2 and s3, so it spans servers one and two.
            ap.getServices().addAll(List.of(s.get(Service.class, s1.getId()), s.get(Service.class, s2.getId()),
                                            s.get(Service.class, s3.getId())));
            s.save(ap);
            app = new AppdefEntityID(4, ap.getId());
            return null;
        });
        sid = TestContext.login(admin);
        cfg.setValue("interval", "60");
        ConfigResponse product = new ConfigResponse();
        product.setValue("port", "8080");
        // s2 gets no product or responsetime config; s1, s3, s4 and s5 get port 8080 and interval
        // 60, which later commands echo back.
        for (AppdefEntityID id : List.of(s1, s3, s4, s5)) {
            ctx.getBean(ConfigManager.class).setConfigResponse(admin, id, product, "product", true, false);
            ctx.getBean(ConfigManager.class).setConfigResponse(admin, id, cfg, "responsetime", true, false);
        }
        // An error-only stat with NaN min and max, zero total and three requests, carrying two
        // 500s, one 404 and a 999 that is expected not to be stored.
        RtStat errors = stat(s1, "/a", 2, Double.NaN, Double.NaN, 0, 3, T0 + M);
        errors.getStatus().put(500, 2);
        errors.getStatus().put(404, 1);
        errors.getStatus().put(999, 7);
        // The stats by begin time: at T0, s1 /a types 2 and 3 and s2; at T0 + M, s1 /a type 2 and
        // the error stat; at T0 + 2M, s1 /b; at END, s3 /a and s5 /e.
        rt.addData(List.of(stat(s1, "/a", 2, 10, 50, 120, 4, T0), stat(s1, "/a", 2, 5, 40, 60, 2, T0 + M),
                           stat(s1, "/a", 3, 20, 80, 200, 4, T0), stat(s1, "/b", 2, 100, 300, 800, 4, T0 + 2 * M),
                           stat(s2, "/s2", 2, 1, 9, 25, 5, T0), errors, stat(s3, "/a", 2, 8, 45, 100, 4, END),
                           stat(s5, "/e", 2, 1000, 1000, 1000, 1, END)));
    }

    static List<InProcessAgent.Received> since(int n) {
        // Returns the commands recorded after the first n, as a view of the agent's list.
        List<InProcessAgent.Received> all = InProcessAgent.getInstance().getReceived();
        return all.subList(n, all.size());
    }

    static int mark() {
        // The number of commands recorded so far, to pass to since.
        return InProcessAgent.getInstance().getReceived().size();
    }

    static void assertCommand(InProcessAgent.Received r, String cmd, AppdefEntityID id, boolean eu, boolean newTransport) {
        // All four fields are compared in one list so that a failure shows each of them.
        assertEquals(List.of(cmd, id.getId().toString(), eu, newTransport), List.of(r.command, r.id, r.enduser, r.newTransport));
    }

    static double seg(SegmentInfo si, int type) {
        // Segments are kept in type order, with type 1 at index 0.
        return si.getSegments().get(type - 1).getValue();
    }

    static void check(Object o, int type, double low, double avg, double peak, int urls, int requests) {
        PerformanceSummary p = (PerformanceSummary) o;
        // Low, average and peak are each read from a separate summary of the same row, for the
        // given type.
        assertEquals(List.of(low, avg, peak, urls, requests), List.of(seg(p.getLow(), type), seg(p.getAvg(), type),
            seg(p.getPeak(), type), p.getUrlCount(), p.getRequestCount()));
    }

    @Test
    void addDataWritesRequestStatAndErrorRows() {
        // Several /a stats and one /b stat leave one request row per URL, in insertion order.
        assertEquals(List.of("/a", "/b"), jdbc.queryForList(
            "SELECT URL FROM EAM_SERVICE_REQUEST WHERE SERVICEID = ? ORDER BY ID", String.class, s1.getId()));
        String stats = "FROM EAM_REQUEST_STAT r JOIN EAM_SERVICE_REQUEST q ON q.ID = r.SVCREQ_ID WHERE q.SERVICEID = ?";
        // Every s1 stat gets its own row: four for /a, including the error stat, and one for /b.
        assertEquals(5, jdbc.queryForObject("SELECT COUNT(*) " + stats, Integer.class, s1.getId()));
        Map<String, Object> e = jdbc.queryForMap("SELECT r.ID, r.MAX, r.TOTAL, r.COUNT, r.IPADDR " + stats
                                                 + " AND r.MIN = -1", s1.getId());
        // The error stat is stored with -1 for min, max and total, keeps its count of 3, and
        // stores its IP without the /32 suffix.
        assertEquals(List.of(-1.0, -1.0, 3, "192.0.2.7"), List.of(e.get("MAX"), e.get("TOTAL"), e.get("COUNT"), e.get("IPADDR")));
        // Only 404 and 500 are stored as error codes; the 999 entry is dropped.
        assertEquals(List.of("404:1", "500:2"), jdbc.queryForList("SELECT c.CODE || ':' || e.COUNT FROM EAM_STAT_ERRORS e"
            + " JOIN EAM_ERROR_CODE c ON c.ID = e.ERROR_ID WHERE e.REQSTAT_ID = ? ORDER BY c.CODE", String.class, e.get("ID")));
    }

    @Test
    void enableAndDisableReachTheAgentOverBothTransports() throws Exception {
        int n = mark();
        // s1 collects without end-user over the new transport, and s3 collects with end-user over
        // the old transport.
        rt.enableRtPlugin(admin, s1, cfg, false);
        rt.enableRtPlugin(admin, s3, cfg, true);
        assertTrue(boss.isServiceEnabled(sid, s1));
        assertTrue(boss.isEndUserEnabled(sid, s3));
        List<InProcessAgent.Received> got = since(n);
        assertCommand(got.get(0), "scheduleRt", s1, false, true);
        // The new-transport command carries the plugin type and the interval under the key
        // interval.
        assertEquals(List.of(TYPE_A, "60"), List.of(got.get(0).pluginType, got.get(0).values.get("interval")));
        assertCommand(got.get(1), "scheduleRt", s3, true, false);
        // The old-transport command carries the interval as config.interval and turns on IP
        // collection.
        assertEquals(List.of("60", "true"), List.of(got.get(1).values.get("config.interval"), got.get(1).values.get("collectIPs")));
        RtCommandsClientFactory clients = ctx.getBean(RtCommandsClientFactory.class);
        // The agent client reports end-user collection as on for s3 only, because s1 was enabled
        // without it.
        assertTrue(clients.getClient(s3).isEnabled(s3.getId().toString(), TYPE_A, true));
        assertFalse(clients.getClient(s1).isEnabled(s1.getId().toString(), TYPE_A, true));

        n = mark();
        rt.disableRtPlugin(admin, s3, true);
        assertFalse(boss.isEndUserEnabled(sid, s3));
        assertFalse(clients.getClient(s3).isEnabled(s3.getId().toString(), TYPE_A, true));
        // s1 is disabled through its service value object, then its collection is updated with
        // end-user turned on.
        rt.disableRtPlugin(admin, ctx.getBean(ServiceManager.class).getServiceById(s1.getId()).getServiceValue());
        rt.updateCollection(admin, s1, cfg, true);
        got = since(n);
        assertCommand(got.get(0), "unscheduleRt", s3, true, false);
        // Index 1 is not checked here; index 2 is the unschedule for s1 without end-user.
        assertCommand(got.get(2), "unscheduleRt", s1, false, true);
        assertCommand(got.get(3), "reScheduleRt", s1, true, true);
        // The reschedule merges the product config's port 8080 with the interval of 60.
        assertEquals(List.of("8080", "60"), List.of(got.get(3).values.get("port"), got.get(3).values.get("interval")));
    }

    @Test
    void flagsSupportAndServicesWithoutData() throws Exception {
        // Support follows the registered type: TYPE_A supports end-user, TYPE_B supports only
        // plain collection, and the -none type supports neither.
        assertTrue(boss.isEndUserSupported(sid, s1));
        assertFalse(boss.isEndUserSupported(sid, s2));
        assertTrue(boss.isAnySupported(sid, s2));
        assertFalse(boss.isAnySupported(sid, s4));
        // The same check works on a resource type value, by id for TYPE_A and by name for the
        // unregistered type.
        assertTrue(boss.isAnySupported(sid, new AppdefResourceTypeValue(3, typeAId, TYPE_A)));
        assertFalse(boss.isAnySupported(sid, new AppdefResourceTypeValue(3, null, TAG + "-none")));
        assertFalse(boss.isEndUserEnabled(sid, s2));
        rt.enableRtPlugin(admin, s2, cfg, true);
        assertTrue(boss.isEndUserEnabled(sid, s2));
        // Enabling end-user collection for s2 leaves plain service collection off.
        assertFalse(boss.isServiceEnabled(sid, s2));
        // srv1 is a server, not a service, so asking for its service flag throws.
        assertThrows(ServiceNotFoundException.class, () -> boss.isServiceEnabled(sid, srv1));
        // s2's only stat began at T0: no data after T0 + 1, data after T0 - 179,999
        assertTrue(Arrays.asList(rt.getIdsWithoutData(T0 + 180_001, 1)).contains(s2.getId()));
        assertFalse(Arrays.asList(rt.getIdsWithoutData(T0 + 180_001, 2)).contains(s2.getId()));
    }

    @Test
    void urlAndDetailLists() {
        PageList<?> urls = boss.getUrlsForID(s1);
        // s1's URLs come back in insertion order, with a total of two.
        assertEquals(List.of("/a", "/b", 2), List.of(((RtSvcReqValue) urls.get(0)).getUrl(),
            ((RtSvcReqValue) urls.get(1)).getUrl(), urls.getTotalSize()));
        // s1 has five detail rows, four of them for /a.
        assertEquals(List.of(5, 5, 4), List.of(boss.getDetailsForID(s1).size(), boss.getDetailsForID(s1).getTotalSize(),
                                               boss.getDetailsForID(s1, "/a").size()));
        // The type 2 stats from T0 to T0 + 2M merge into one /a row: min 5 from the second stat,
        // max 50, and a total of 120 + 60 = 180 over 4 + 2 = 6 requests. The error stat adds
        // nothing, and /b, which begins at T0 + 2M, falls outside.
        PageList<RtStat> data = rt.getUrlDataForID(s1, T0, T0 + 2 * M, 2);
        RtStat a = data.get(0);
        assertEquals(List.of(1, "/a", 5.0, 50.0, 180.0, 6, T0, T0 + 2 * M), List.of(data.size(), a.getUrl(), a.getMin(),
            a.getMax(), a.getTotal(), a.getCount(), a.getBegin(), a.getEnd()));
        // Only the two stats that begin at T0 are returned for this window: /a types 2 and 3.
        assertEquals(2, rt.getDetailsByTime(s1, T0, T0 + M).size());
    }

    @Test
    void performanceSummaries() throws Exception {
        // The type A children of srv1 are s1 and s5, and s5's only stat, which starts at END, is
        // left out. Rows come lowest average first: type 3 at 200 / 4 = 50, then type 2 at (120 +
        // 60 + 800) / (4 + 2 + 4) = 98 over two URLs.
        PageList<?> l = boss.getChildPerformanceByType(sid, srv1, typeAId, T0, END, ALL);
        check(l.get(0), 3, 20, 50, 80, 1, 4);
        check(l.get(1), 2, 5, 98, 300, 2, 10);
        assertEquals(List.of(2, 2), List.of(l.size(), l.getTotalSize()));
        // Page 1 of size 1 holds the second row, while the total still counts both rows.
        l = boss.getChildPerformanceByType(sid, srv1, typeAId, T0, END, new PageControl(1, 1));
        check(l.get(0), 2, 5, 98, 300, 2, 10);
        assertEquals(List.of(1, 2), List.of(l.size(), l.getTotalSize()));
        // a server by its services (s2 5, s1 type 3 50, s1 type 2 98); its platform by its servers
        l = boss.getAllServicePerformance(sid, srv1, T0, END, new PageControl(1, 1));
        check(l.get(0), 3, 20, 50, 80, 1, 4);
        assertEquals(List.of(1, 3), List.of(l.size(), l.getTotalSize()));
        // The platform id is read from the server row to build the platform's entity id.
        AppdefEntityID platform = new AppdefEntityID(1, jdbc.queryForObject(
            "SELECT PLATFORM_ID FROM EAM_SERVER WHERE ID = ?", Integer.class, srv1.getId()));
        l = boss.getAllServicePerformance(sid, platform, T0, END, new PageControl(1, 1));
        // On the platform, srv1's type 2 pools s1 and s2: (980 + 25) / (10 + 5) = 67 over 15
        // requests and three URLs, with low 1 from /s2 and peak 300 from /b; the type 3 row at 50
        // comes first.
        check(l.get(0), 2, 1, 67, 300, 3, 15);
        assertEquals(List.of(1, 2), List.of(l.size(), l.getTotalSize()));
        for (AppdefEntityID id : List.of(srv1, app)) {
            // With one-minute buckets, type 1 pools all types. Bucket 0 is (120 + 200 + 25) / (4 +
            // 4 + 5) = 345 / 13, bucket 1 is 60 / 2 = 30, and bucket 2 is 800 / 4 = 200. The
            // server and the application give the same figures here.
            l = boss.getSegmentedApplicationPerformance(sid, id, T0, M, END, ALL);
            assertEquals(345.0 / 13, seg(((PerformanceSummary) l.get(0)).getAvg(), 1), 1e-9);
            assertEquals(List.of(8, 30.0, 200.0), List.of(l.size(), seg(((PerformanceSummary) l.get(1)).getAvg(), 1),
                                                          seg(((PerformanceSummary) l.get(2)).getAvg(), 1)));
        }

        // Without an interval there is one row per URL, lowest average first: /s2 at 5, /a at 30,
        // /b at 200; s3's /a stat at END falls outside.
        l = boss.getSegmentedApplicationPerformance(sid, app, T0, END, ALL);
        assertEquals(List.of(3, 3), List.of(l.size(), l.getTotalSize()));
        check(l.get(0), 2, 1, 5, 9, 1, 5);
        check(l.get(1), 2, 5, 30, 50, 1, 6);
        // In /a's row, type 3 has its own figures and type 1 stays at zero, while the request
        // count of 6 matches type 2's 4 + 2.
        check(l.get(1), 3, 20, 50, 80, 1, 6);
        check(l.get(1), 1, 0, 0, 0, 1, 6);
        check(l.get(2), 2, 100, 200, 300, 1, 4);
        assertEquals(List.of("/s2", "/a", "/b"), l.stream().map(p -> ((PerformanceSummary) p).getMe().getName()).toList());
        // Page 1 of size 2 holds only the third row, /b.
        l = boss.getSegmentedApplicationPerformance(sid, app, T0, END, new PageControl(1, 2));
        assertEquals(List.of(1, 3, "/b"), List.of(l.size(), l.getTotalSize(), ((PerformanceSummary) l.get(0)).getMe().getName()));
        assertEquals(3, boss.getSegmentedApplicationPerformance(sid, app).size());

        // /a is split by type: type 2 at 180 / 6 = 30 and type 3 at 200 / 4 = 50.
        Map<Integer, PageList<PerformanceSummary>> m = boss.getSegmentedUrlPerformance(sid, app, "/a", T0, END, ALL);
        assertEquals(Set.of(2, 3), m.keySet());
        check(m.get(2).get(0), 2, 5, 30, 50, 1, 6);
        check(m.get(3).get(0), 3, 20, 50, 80, 1, 4);
        // The overload without a window gives the same types.
        assertEquals(m.keySet(), boss.getSegmentedUrlPerformance(sid, app, "/a").keySet());
    }

    @Test
    void intervalBucketsAverageEveryServiceOfAType() throws Exception {
        // one-minute buckets from T0, begin, interval, end as the interface orders them; bucket 0 type 2 is s1 and s2
        PageList<?> l = boss.getAllServicePerformance(sid, srv1, T0, M, END, ALL);
        PerformanceSummary b0 = (PerformanceSummary) l.get(0);
        // Bucket 0 type 2 is (120 + 25) / (4 + 5) = 145 / 9 and type 3 is 50; buckets 1 and 2 hold
        // only s1's 30 and 200.
        assertEquals(List.of(8, 145.0 / 9, 50.0, 30.0, 200.0), List.of(l.size(), seg(b0.getAvg(), 2), seg(b0.getAvg(), 3),
            seg(((PerformanceSummary) l.get(1)).getAvg(), 2), seg(((PerformanceSummary) l.get(2)).getAvg(), 2)));
        // Bucket 4 holds no stats, so its average is NaN rather than zero.
        assertTrue(Double.isNaN(seg(((PerformanceSummary) l.get(4)).getAvg(), 1)));
    }

    @Test
    void urlListTotalIsItsRowCount() throws Exception {
        // Of s1's three rows, page 1 of size 1 holds the /a type 3 row, and the total counts all
        // three.
        PageList<?> l = boss.getAllUrlPerformance(sid, s1, T0, END, new PageControl(1, 1));
        check(l.get(0), 3, 20, 50, 80, 1, 4);
        assertEquals(List.of(1, 3), List.of(l.size(), l.getTotalSize()));
    }

    @Test
    void applicationUrlListMergesServicesAndSortsByLowAndPeak() throws Exception {
        // by low (25) ascending, by peak (27) descending; /a type 2: s1 5..50, 180 over 6, s3 8..45, 100 over 4
        PageList<?> low = boss.getSegmentedApplicationPerformance(sid, app, T0, END + M, new PageControl(0, -1, 1, 25));
        PageList<?> peak = boss.getSegmentedApplicationPerformance(sid, app, T0, END + M, new PageControl(0, -1, 2, 27));
        // By low ascending the order is /s2 (1), /a (5), /b (100); by peak descending it reverses
        // to /b, /a, /s2.
        assertEquals(List.of("/s2", "/a", "/b", "/b", "/a", "/s2"), Stream.concat(low.stream(), peak.stream())
            .map(p -> ((PerformanceSummary) p).getMe().getName()).toList());
        check(low.get(1), 2, 5, 28, 50, 1, 10);
        check(peak.get(1), 2, 5, 28, 50, 1, 10);
    }

    @Test
    void applicationSummaryPerServerCoversItsOwnServices() throws Exception {
        // s5 on srv1 is outside the application; rows by average: s3's server 25, srv1 type 3 50, srv1 type 2 67
        PageList<?> l = boss.getAllServicePerformance(sid, app, T0, END + M, ALL);
        // srv1's type 2 stays at 67 with s1 and s2 only; with s5's 1000 over one request, it would
        // be (1005 + 1000) / 16.
        check(l.get(2), 2, 1, 67, 300, 3, 15);
        assertEquals(List.of(3, 3), List.of(l.size(), l.getTotalSize()));
    }

    @Test
    void segmentedUrlPerformanceListsCarryTheirTotals() throws Exception {
        // Once END + M takes in s3's /a stat, type 2 lists two rows, and type 3, which only s1
        // recorded, lists one.
        Map<Integer, PageList<PerformanceSummary>> m = boss.getSegmentedUrlPerformance(sid, app, "/a", T0, END + M, ALL);
        assertEquals(List.of(2, 2, 1, 1), List.of(m.get(2).size(), m.get(2).getTotalSize(), m.get(3).size(),
                                                  m.get(3).getTotalSize()));
    }

    @Test
    void resourceEventsRescheduleAndDeleteUnschedules() throws Exception {
        // s5 starts out enabled without end-user collection.
        rt.enableRtPlugin(admin, s5, cfg, false);
        int n = mark();
        // Events queued to run after commit are handled later, so the test polls until the command
        // arrives instead of reading it at once.
        ZeventManager.getInstance().enqueueEventAfterCommit(new ResourceRefreshZevent(admin, s5));
        assertTrue(TestContext.await(() -> since(n).size() == 1));
        assertCommand(since(n).get(0), "scheduleRt", s5, false, true);
        AllConfigResponses acr = new AllConfigResponses();
        acr.setShouldConfigRt(true);
        acr.setEnableEuRT(true);
        // An update that asks for end-user collection first unschedules plain collection and then
        // schedules end-user collection, so the test waits for two more commands.
        ZeventManager.getInstance().enqueueEventAfterCommit(new ResourceUpdatedZevent(admin, s5, acr));
        assertTrue(TestContext.await(() -> since(n).size() == 3));
        assertCommand(since(n).get(1), "unscheduleRt", s5, false, true);
        assertCommand(since(n).get(2), "scheduleRt", s5, true, true);
        assertEquals(List.of(true, false), List.of(boss.isEndUserEnabled(sid, s5), boss.isServiceEnabled(sid, s5)));
        // The delete request is published straight on the context, and its unschedule for end-user
        // collection is read without waiting.
        ctx.publishEvent(new ResourceDeleteRequestedEvent(
            ctx.getBean(ServiceManager.class).getServiceById(s5.getId()).getResource()));
        assertCommand(since(n).get(3), "unscheduleRt", s5, true, true);
    }

    @Test
    void unidirectionalConnectorStartsWithItsHandlers() {
        Connector c = ctx.getBean(Connector.class);
        assertTrue(c.isStarted());
        // There are three invocation handlers; the subsystem names below are compared in upper
        // case.
        assertEquals(3, c.getInvocationHandlers().length);
        assertEquals(Set.of("COM.HYPERIC.HQ.TRANSPORT.UNIDIRECTIONAL.POLLERSERVICE",
                            "ORG.HYPERIC.HQ.TRANSPORT.UNIDIRECTIONAL.POLLERSERVICE", "ORG.HYPERIC.HQ.TRANSPORT.UTIL.INPUTSTREAMSERVICE"),
                     Set.of(c.getServerInvoker().getSupportedSubsystems()));
    }

    @Test
    void configValidationReschedulesRtAndWrapsFailures() throws Exception {
        // The validator bean is fetched by its name.
        ConfigValidator v = ctx.getBean("eeConfigValidator", ConfigValidator.class);
        int n = mark();
        // Validating measurement config reschedules s1 without end-user and validating
        // responsetime config reschedules it with end-user; each call sends exactly one command.
        v.validate(admin, "measurement", new AppdefEntityID[] { s1 });
        v.validate(admin, "responsetime", new AppdefEntityID[] { s1 });
        assertEquals(2, since(n).size());
        assertCommand(since(n).get(0), "reScheduleRt", s1, false, true);
        assertCommand(since(n).get(1), "reScheduleRt", s1, true, true);
        // s4's product config fails validation, and the failure surfaces as
        // InvalidConfigException.
        assertThrows(InvalidConfigException.class, () -> v.validate(admin, "product", new AppdefEntityID[] { s4 }));
    }
}
