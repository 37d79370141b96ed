/*
 * Runs the report boss end to end against data created once in setUp. That data is a Linux
 * prototype, four resources A, B, S and U named with the prefix U, three groups, three measurement
 * templates and raw values around T0. Each report runs in every output type. The CSV output is
 * filtered to this run's rows and compared with exact expected lines; the other types are only
 * checked for their path, a PDF header or non-empty content. The last tests point the webapp root
 * at a temporary directory to watch the report list follow a single template file, and clear that
 * property again in finally.
 */
package com.pelrazo.hq.reporting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hyperic.hq.authz.server.session.*;
import org.hyperic.hq.context.Bootstrap;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementTemplate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.bizapp.shared.ReportBoss;
import com.pelrazo.hq.reporting.server.session.Report;
import com.pelrazo.hq.reporting.server.session.ReportClassLoader;
import com.pelrazo.hq.reporting.server.session.ReportType;
import com.pelrazo.hq.reporting.server.session.ReportingException;

class ReportTest {

    /**
     * The report window is 100 seconds long, from T0 to END.
     */
    static final long T0 = 1_600_000_000_000L, END = T0 + 100_000;
    /**
     * This prefix goes on every name created here, and run keeps only the CSV lines that contain
     * it.
     */
    static final String U = "rpt" + System.nanoTime() % 1_000_000_000 + "-";
    static ReportBoss boss;
    static ResourceGroup mixed, linuxGroup, systemGroup;
    static Map<String, Resource> res = new HashMap<>();

    @BeforeAll
    static void setUp() {
        boss = TestContext.start().getBean(ReportBoss.class);
        JdbcTemplate jdbc = Bootstrap.getBean(JdbcTemplate.class);
        TestContext.inTransaction(() -> {
            Session s = Bootstrap.getBean(SessionFactory.class).getCurrentSession();
            AuthzSubject admin = s.get(AuthzSubject.class, 1);
            Resource root = s.get(Resource.class, 0);
            // An existing Linux prototype is reused; otherwise one is created, owned by subject 1
            // under resource 0.
            Resource linux = s.createQuery("from Resource where name = 'Linux' and prototype.id = 0", Resource.class)
                .setMaxResults(1).uniqueResult();
            if (linux == null) {
                linux = save(s, new Resource(s.get(ResourceType.class, 302), root, "Linux", admin, 900001, false));
            }
            // A and B are instances of the Linux prototype, while S and U have none; instance ids
            // are drawn at random from 800,000 to 899,999.
            for (Object[] r : new Object[][] { { "A", 301, linux }, { "B", 301, linux }, { "S", 303, null }, { "U", 305, null } }) {
                res.put((String) r[0], save(s, new Resource(s.get(ResourceType.class, (Integer) r[1]), (Resource) r[2],
                    U + r[0], admin, 800000 + new Random().nextInt(100000), false)));
            }
            // mixed spans three resource types, linux is tied to the Linux prototype, and system
            // is marked as a system group; groupsForReport depends on these differences.
            mixed = group(s, admin, "mixed", null, false, "A", "S", "U");
            linuxGroup = group(s, admin, "linux", linux, false, "A", "B");
            systemGroup = group(s, admin, "system", null, true, "A");
            MeasurementTemplate avail = save(s, new MeasurementTemplate("Availability", "Availability", "percentage", "AVAILABILITY"));
            MeasurementTemplate load = save(s, new MeasurementTemplate("Load Average", "LoadAverage", "none", "PERFORMANCE"));
            MeasurementTemplate free = save(s, new MeasurementTemplate("Free Memory", "FreeMemory", "B", "UTILIZATION"));
            // resource, template, then (offset from T0, value) pairs
            Object[][] data = { { "A", avail, -5000, 1, 20000, 0, 45000, 1 }, { "S", avail, 10000, 0, 20000, 1 },
                                { "A", load, -1, 50, 1000, 1, 2000, 3, 3000, 5, 4000, 7, 100000, 100 },
                                { "B", load, 1000, 10, 2000, 6 },
                                { "A", free, 1000, 100, 2000, 300 }, { "B", free, 1000, 500 }, { "S", free, 1000, 999 } };
            // A's availability is 1 from before T0, 0 from T0 + 20 s and 1 from T0 + 45 s; load
            // points at T0 - 1 ms and at END sit on the window's edges.
            for (Object[] d : data) {
                Measurement m = save(s, new Measurement(res.get(d[0]), (MeasurementTemplate) d[1], 60000));
                // The flush sends the pending Measurement insert to the database before the plain
                // JDBC rows below refer to its id.
                s.flush();
                for (int i = 2; i < d.length; i += 2) {
                    jdbc.update("INSERT INTO EAM_MEASUREMENT_DATA (TIMESTAMP, MEASUREMENT_ID, VALUE) VALUES (?, ?, ?)",
                                T0 + (Integer) d[i], m.getId(), ((Integer) d[i + 1]).doubleValue());
                }
            }
            // The transaction callback must return a value, and the result is discarded here.
            return null;
        });
    }

    /**
     * Saves the object and hands back the same object, so creating and saving fit in one
     * expression.
     */
    static <T> T save(Session s, T o) {
        s.save(o);
        return o;
    }

    static ResourceGroup group(Session s, AuthzSubject admin, String name, Resource proto, boolean system, String... members) {
        // The group's own resource, of type 3, is saved first and carries the group's name and
        // system flag; members are added only after the group itself is saved.
        ResourceGroup g = new ResourceGroup();
        g.setResource(save(s, new Resource(s.get(ResourceType.class, 3), null, U + name, admin, null, system)));
        g.setResourcePrototype(proto);
        g.setSystem(system);
        save(s, g);
        for (String m : members) {
            save(s, new GroupMember(g, res.get(m)));
        }
        return g;
    }

    /** Runs the report in every type and gives the CSV lines that name this test's rows. */
    static List<String> run(String report, Map<String, Object> params) throws Exception {
        // mine stays null if no report type is CSV.
        List<String> mine = null;
        for (ReportType type : ReportType.getAll()) {
            // Each type gets a fresh mutable copy of the parameters, so immutable maps such as
            // Map.of() can be passed and no run shares its map with the next.
            String path = boss.runReport(boss.getReport(report), type, new HashMap<>(params));
            assertTrue(path.startsWith("/reports/" + report + "-") && path.endsWith(type.getOutputSuffix()), path);
            // The returned path is resolved through Bootstrap to the file that was actually
            // written.
            File file = Bootstrap.getResource(path).getFile();
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (type == ReportType.PDF) {
                assertEquals("%PDF", new String(bytes, 0, 4));
            } else if (type == ReportType.CSV) {
                // Rows from other runs in the same database lack the prefix U and are dropped.
                mine = Files.readAllLines(file.toPath()).stream().filter(l -> l.contains(U)).collect(Collectors.toList());
            } else {
                assertTrue(bytes.length > 0);
            }
        }
        return mine;
    }

    /**
     * A null group leaves the Group key out entirely rather than mapping it to null.
     */
    static Map<String, Object> window(ResourceGroup group) {
        Map<String, Object> p = new HashMap<>();
        p.put("StartDate", new Date(T0));
        p.put("EndDate", new Date(END));
        if (group != null) {
            p.put("Group", group);
        }
        return p;
    }

    @Test
    void listsAndFindsReports() {
        List<String> names = boss.getReports().stream().map(Report::getName).collect(Collectors.toList());
        // The five reports come back in name order.
        assertEquals(List.of("Availability", "Inventory", "MetricData", "MetricSummary", "Unconfigured"), names);
        assertEquals(List.of("StartDate", "EndDate", "Group"), boss.getReport("Availability").getParameters()
            .stream().map(p -> p.getName()).collect(Collectors.toList()));
        // An unknown name gives null rather than an exception.
        assertNull(boss.getReport("NoSuchReport"));
    }

    @Test
    void groupsForReport() throws Exception {
        // Group visibility is checked for subject 2, not for the subject used in setUp.
        int session = TestContext.login(TestContext.inTransaction(
            () -> Bootstrap.getBean(SessionFactory.class).getCurrentSession().get(AuthzSubject.class, 2)));
        List<String> all = boss.getGroupsForReport(session, boss.getReport("Availability")).stream()
            .map(ResourceGroup::getName).collect(Collectors.toList());
        // Availability offers both non-system groups but never the system group, and the list is
        // in name order.
        assertTrue(all.containsAll(List.of(U + "linux", U + "mixed")) && !all.contains(U + "system"), all.toString());
        assertEquals(all.stream().sorted().collect(Collectors.toList()), all);
        List<String> linux = boss.getGroupsForReport(session, boss.getReport("MetricData")).stream()
            .map(ResourceGroup::getName).collect(Collectors.toList());
        // MetricData offers the group tied to the Linux prototype but not mixed.
        assertTrue(linux.contains(U + "linux") && !linux.contains(U + "mixed"), linux.toString());
    }

    @Test
    void availabilityOfGroup() throws Exception {
        int a = res.get("A").getInstanceId(), s = res.get("S").getInstanceId();
        // A is up 20 s, down 25 s from T0 + 20 s to T0 + 45 s, then up 55 s, which is 75% of 100 s
        // with 25000 ms down; S is down only from T0 + 10 s to T0 + 20 s, giving 90% and 10000 ms.
        assertEquals(List.of(U + "A,1," + a + ",75%,25000", U + "S,2," + s + ",90%,10000"),
                     run("Availability", window(mixed)));
    }

    @Test
    void metricSummaryAndData() throws Exception {
        // A's load points inside the window are 1, 3, 5 and 7: first 1.0, last 7.0, difference
        // 6.0, mean 4.0, with the points at T0 - 1 ms and at END left out; B's 10 and then 6 give
        // -4.0 and a mean of 8.0.
        assertEquals(List.of(U + "A,LoadAverage,none,1.0,7.0,6.0,4.0", U + "B,LoadAverage,none,10.0,6.0,-4.0,8.0"),
                     run("MetricSummary", window(null)));
        int a = res.get("A").getInstanceId(), b = res.get("B").getInstanceId();
        // Rows come largest value first (500, 300, 100), and S's free memory value of 999 is not
        // among them.
        assertEquals(List.of(U + "B,1," + b + "," + (T0 + 1000) + ",500.0", U + "A,1," + a + "," + (T0 + 2000) + ",300.0",
                             U + "A,1," + a + "," + (T0 + 1000) + ",100.0"),
                     run("MetricData", window(null)));
        Map<String, Object> noStart = window(null);
        noStart.remove("StartDate");
        // Without StartDate the run fails with ReportingException instead of producing a file.
        assertThrows(ReportingException.class,
                     () -> boss.runReport(boss.getReport("MetricSummary"), ReportType.CSV, noStart));
    }

    @Test
    void unconfiguredAndInventory() throws Exception {
        // Reports with no window take an empty map; of this run's resources, only U is expected.
        assertEquals(List.of(U + "U,3," + res.get("U").getInstanceId()), run("Unconfigured", Map.of()));
        // All four resources appear in name order, each with its type name.
        assertEquals(List.of(U + "A,covalentEAMPlatform", U + "B,covalentEAMPlatform", U + "S,covalentEAMServer",
                             U + "U,covalentEAMService"), run("Inventory", Map.of()));
    }

    /** Points the webapp root at a new directory for the body and gives its template file X.jrxml. */
    static File template() throws Exception {
        // Each call makes a new temporary directory, so a template left by one test never shows up
        // in another.
        File root = Files.createTempDirectory("rpt").toFile();
        System.setProperty(Bootstrap.WEBAPP_ROOT_PROPERTY, root.getPath());
        // Only the template folder is created; X.jrxml itself does not exist yet.
        new File(root, "WEB-INF/reportTemplates").mkdirs();
        return new File(root, "WEB-INF/reportTemplates/X.jrxml");
    }

    static List<String> copy(String report, File to, long time) throws Exception {
        // A real template is copied under the fixed name X.jrxml, so the report name listed comes
        // from the file's content and not from its file name.
        Files.copy(new File("src/main/webapp/WEB-INF/reportTemplates/" + report + ".jrxml").toPath(), to.toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
        // The modification time is set explicitly so a test can make a replacement look older than
        // the file it replaces.
        to.setLastModified(time);
        return boss.getReports().stream().map(Report::getName).collect(Collectors.toList());
    }

    @Test
    void deletedTemplateLeaves() throws Exception {
        try {
            File x = template();
            assertEquals(List.of("Inventory"), copy("Inventory", x, T0));
            // Once the only template is deleted, the list empties and lookups by name give null.
            x.delete();
            assertEquals(List.of(), boss.getReports());
            assertNull(boss.getReport("Inventory"));
        } finally {
            // Clearing the property lets later tests read templates from the location they used
            // before.
            System.clearProperty(Bootstrap.WEBAPP_ROOT_PROPERTY);
        }
    }

    @Test
    void olderTemplateIsReloaded() throws Exception {
        try {
            File x = template();
            assertEquals(List.of("Inventory"), copy("Inventory", x, T0));
            // The report list follows the new content even though its modification time is one
            // minute older than the file it replaced.
            assertEquals(List.of("Unconfigured"), copy("Unconfigured", x, T0 - 60_000));
        } finally {
            System.clearProperty(Bootstrap.WEBAPP_ROOT_PROPERTY);
        }
    }

    @Test
    void classLoaderGivesParentResources() throws Exception {
        ReportClassLoader loader = new ReportClassLoader();
        // A template name resolves to the template file under src/main/webapp.
        assertEquals(new File("src/main/webapp/WEB-INF/reportTemplates/Inventory.jrxml").getAbsoluteFile().toURI().toURL(),
                     loader.getResource("Inventory.jrxml"));
        // A class-path name resolves to the compiled file under target/classes.
        assertTrue(loader.getResource("com/pelrazo/hq/reporting/Resources.properties").getPath()
            .endsWith("/target/classes/com/pelrazo/hq/reporting/Resources.properties"));
        // An unknown name gives null.
        assertNull(loader.getResource("NoSuch.jrxml"));
    }
}
