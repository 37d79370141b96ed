/*
 * Drives the license manager inside a started test context and checks what reaches its license
 * provider bean, whose figures are no license info, zero used and -1 available. Platforms are
 * created through the platform manager, each in its own transaction. Each platform is known to the
 * provider by a token built from its non-loopback interfaces as address/MAC, with the MAC
 * upper-cased and several interfaces joined by commas. The tests poll the provider's on/off state
 * for each token. A context refresh is replayed by calling the manager's event handler directly,
 * and its effects are read from the provider, the manager's logger and the scheduler queue.
 */
package com.pelrazo.hq.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.pelrazo.hq.TestContext;

import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.server.session.AgentDAO;
import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.server.session.PlatformDAO;
import org.hyperic.hq.appdef.shared.IpValue;
import org.hyperic.hq.appdef.shared.PlatformManager;
import org.hyperic.hq.appdef.shared.PlatformValue;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.license.RefusingLicenseProvider;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

class LicenseManagerTest {

    /**
     * Each platform appends its own last byte to this prefix, and the provider reports the MAC
     * upper-cased: MAC + "51" is seen as AA:00:00:00:00:51.
     */
    private static final String MAC = "aa:00:00:00:00:";

    /**
     * The context is obtained per test instance, and the beans below are read from it at
     * construction, before any test method runs.
     */
    private final ApplicationContext ctx = TestContext.start();
    private final PlatformManager pm = ctx.getBean(PlatformManager.class);
    private final RefusingLicenseProvider provider = ctx.getBean(RefusingLicenseProvider.class);
    private final LicenseManagerImpl lm = ctx.getBean(LicenseManagerImpl.class);

    /** A platform with interfaces given as "address/mac". */
    private Platform create(String name, Agent agent, String... ips) {
        PlatformValue v = new PlatformValue();
        v.setName(name);
        v.setFqdn(name + ".example");
        for (String ip : ips) {
            v.addIpValue(new IpValue(ip.split("/")[0], "255.255.0.0", ip.split("/")[1]));
        }
        return TestContext.inTransaction(() -> pm.createPlatform(
            ctx.getBean(AuthzSubjectManager.class).getOverlordPojo(), v, agent));
    }

    private Platform find(Integer id) {
        // Reloads by id so changes act on an entity of the calling transaction rather than on the
        // detached one that create returned.
        return ctx.getBean(PlatformDAO.class).findById(id);
    }

    private boolean states(String... tokenStates) {
        // Takes alternating token and expected-state pairs such as (t1, "on", t2, "off") and is
        // true only when every token has that state in the provider; an odd count runs past the
        // array end.
        for (int i = 0; i < tokenStates.length; i += 2) {
            if (!tokenStates[i + 1].equals(provider.getState(tokenStates[i]))) {
                return false;
            }
        }
        return true;
    }

    private long hourlyTasks() {
        // Counts queued scheduled tasks whose remaining delay, truncated to whole minutes, is 58
        // or 59, so a task due in 59 min 40 s counts and one due in 60 min does not.
        return ctx.getBean("scheduler", ThreadPoolTaskScheduler.class).getScheduledThreadPoolExecutor().getQueue()
            .stream().filter(r -> r instanceof ScheduledFuture).map(r -> ((ScheduledFuture<?>) r).getDelay(TimeUnit.MINUTES))
            .filter(d -> d >= 58 && d < 60).count();
    }

    @Test
    void refreshActivatesHandsExistingPlatformsAndChecksEveryHour() throws Exception {
        // Context start has already made an activation request, and the first one recorded was
        // TRUE.
        assertEquals(Boolean.TRUE, provider.getActivationRequests().get(0));
        create("lic-r1", null, "10.5.0.1/" + MAC + "51", "127.0.0.1/00:00:00:00:00:00");
        create("lic-r2", null, "127.0.0.1/" + MAC + "52");
        String t1 = "10.5.0.1/AA:00:00:00:00:51";
        assertTrue(TestContext.await(() -> states(t1, "on")));
        List<LogRecord> logged = new ArrayList<>();
        // Collects everything the manager's logger publishes during the refresh; removing the
        // handler in finally keeps later tests out of the list.
        Handler h = new Handler() {
            public void publish(LogRecord r) { logged.add(r); }
            public void flush() { }
            public void close() { }
        };
        Logger log = Logger.getLogger(LicenseManager.class.getName());
        log.addHandler(h);
        // Baselines are taken because start-up and earlier tests have already added activation
        // requests and scheduled tasks.
        int asked = provider.getActivationRequests().size();
        long hourly = hourlyTasks();
        try {
            lm.onApplicationEvent(new ContextRefreshedEvent(ctx));
        } finally {
            log.removeHandler(h);
        }
        // One refresh makes exactly one new request and hands over states that are all running,
        // lic-r1's among them.
        assertEquals(asked + 1, provider.getActivationRequests().size());
        assertTrue(provider.getLastStates().stream().anyMatch(s -> s.getIdentifier().equals(t1) && s.isRunning()));
        assertTrue(provider.getLastStates().stream().allMatch(LicensedPlatformState::isRunning));
        // The -1 available from the provider appears verbatim in the warning, and no logged
        // message mentions expiry.
        assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().startsWith(
            "LICENSE INVALID: The number of licensed monitored platforms has been exceeded.")
            && r.getMessage().endsWith("maximum of -1 platforms.")));
        assertFalse(logged.stream().anyMatch(r -> r.getMessage().contains("expire")));
        // The hourly check is scheduled asynchronously, so the count is polled until it has grown
        // by one.
        assertTrue(TestContext.await(() -> hourlyTasks() == hourly + 1));
    }

    @Test
    void figuresComeFromNoCountedProvider() {
        Agent agent = TestContext.inTransaction(() -> {
            Agent a = new Agent("127.0.0.1", 2144, "auth", "lic-agent-1", false);
            ctx.getBean(AgentDAO.class).save(a);
            return a;
        });
        create("lic-f1", agent, "10.6.0.1/" + MAC + "61");
        Platform f2 = create("lic-f2", agent, "10.6.0.2/" + MAC + "62");
        create("lic-f3", agent, "127.0.0.1/" + MAC + "63");
        // All four figures come from the provider unchanged, including Long.MIN_VALUE as the
        // expiration.
        assertTrue(lm.getLicenseInfo().isEmpty());
        assertEquals(0, lm.getTotalUsed());
        assertEquals(-1, lm.getTotalAvailable());
        assertEquals(Long.MIN_VALUE, lm.getExpiration());
        TestContext.inTransaction(() -> {
            Agent a = ctx.getBean(AgentDAO.class).findById(agent.getId());
            // The count is 2: lic-f1 and lic-f2, not the loopback-only lic-f3. Clearing lic-f2's
            // resource type drops it to 1, and the type is put back within the transaction.
            assertEquals(2, lm.getCountPerAgent(a));
            Platform p = find(f2.getId());
            ResourceType type = p.getResource().getResourceType();
            p.getResource().setResourceType(null);
            assertEquals(1, lm.getCountPerAgent(a));
            p.getResource().setResourceType(type);
            return null;
        });
    }

    @Test
    void platformChangesHandOnAndOffStates() throws Exception {
        Platform p1 = create("lic-c1", null, "10.7.0.1/" + MAC + "71");
        Platform p2 = create("lic-c2", null, "10.7.0.2/" + MAC + "72");
        Platform n = create("lic-c3", null, "127.0.0.1/" + MAC + "73");
        String t1 = "10.7.0.1/AA:00:00:00:00:71", t2 = "10.7.0.2/AA:00:00:00:00:72";
        assertTrue(TestContext.await(() -> states(t1, "on", t2, "on")));

        TestContext.inTransaction(() -> {
            PlatformValue v = find(p1.getId()).getPlatformValue();
            // Renaming and swapping in a new MAC retires the old token and hands the new one on.
            v.setName("lic-c1-renamed");
            v.removeAllIpValues();
            v.addIpValue(new IpValue("10.7.0.1", "255.255.0.0", MAC + "7b"));
            try {
                return pm.updatePlatformImpl(null, v);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String t1b = "10.7.0.1/AA:00:00:00:00:7B";
        assertTrue(TestContext.await(() -> states(t1, "off", t1b, "on")));

        // A second interface extends the token with a comma-joined entry, and the single-interface
        // token goes off.
        String t2b = "10.7.0.2/AA:00:00:00:00:72,10.7.0.22/AA:00:00:00:00:74";
        TestContext.inTransaction(() -> pm.addIp(find(p2.getId()), "10.7.0.22", null, MAC + "74"));
        assertTrue(TestContext.await(() -> states(t2, "off", t2b, "on")));
        // Changing that interface's MAC from 74 to 75 swaps the combined token again; removing the
        // interface brings t2 back.
        String t2c = "10.7.0.2/AA:00:00:00:00:72,10.7.0.22/AA:00:00:00:00:75";
        TestContext.inTransaction(() -> pm.updateIp(find(p2.getId()), "10.7.0.22", null, MAC + "75"));
        assertTrue(TestContext.await(() -> states(t2b, "off", t2c, "on")));
        TestContext.inTransaction(() -> {
            pm.removeIp(find(p2.getId()), "10.7.0.22", null, MAC + "75");
            return null;
        });
        assertTrue(TestContext.await(() -> states(t2c, "off", t2, "on")));

        // The loopback-only platform gets its first token from the added interface, holding only
        // the new address.
        TestContext.inTransaction(() -> pm.addIp(find(n.getId()), "10.7.0.3", null, MAC + "76"));
        assertTrue(TestContext.await(() -> states("10.7.0.3/AA:00:00:00:00:76", "on")));

        TestContext.inTransaction(() -> {
            try {
                // Removing the platform turns its current token off.
                pm.removePlatform(null, find(p1.getId()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        assertTrue(TestContext.await(() -> states(t1b, "off")));
    }

    @Test
    void platformLosingItsTokenIsHandedOff() throws Exception {
        Platform p = create("lic-l1", null, "127.0.0.1/" + MAC + "81");
        // The token exists only while the non-loopback interface does; once only loopback is left,
        // it is handed off rather than left on.
        TestContext.inTransaction(() -> pm.addIp(find(p.getId()), "10.8.0.1", null, MAC + "82"));
        assertTrue(TestContext.await(() -> states("10.8.0.1/AA:00:00:00:00:82", "on")));
        TestContext.inTransaction(() -> {
            pm.removeIp(find(p.getId()), "10.8.0.1", null, MAC + "82");
            return null;
        });
        assertTrue(TestContext.await(() -> states("10.8.0.1/AA:00:00:00:00:82", "off")));
    }

    @Test
    void platformWithoutResourceCountsOnlyWithAToken() {
        Agent agent = TestContext.inTransaction(() -> {
            Agent a = new Agent("127.0.0.1", 2145, "auth", "lic-agent-2", false);
            ctx.getBean(AgentDAO.class).save(a);
            return a;
        });
        Platform p = create("lic-n1", agent, "127.0.0.1/" + MAC + "91");
        TestContext.inTransaction(() -> {
            Platform q = find(p.getId());
            Resource r = q.getResource();
            q.setResource(null);
            // The loopback-only platform has no token, and with its resource cleared it adds
            // nothing, so the count is 0; the resource is restored before the transaction ends.
            assertEquals(0, lm.getCountPerAgent(ctx.getBean(AgentDAO.class).findById(agent.getId())));
            q.setResource(r);
            return null;
        });
    }

    @Test
    void failedConfiguredLicenceAsksForTheDefault() {
        // Claims a configured license and a default one while offering -1 platforms. It replaces
        // the manager's providers for one refresh, and finally restores the original list even if
        // the refresh throws.
        RefusingLicenseProvider configured = new RefusingLicenseProvider() {
            public boolean isConfigured() { return true; }
            public boolean hasDefaultLicense() { return true; }
            public int getTotalAvailable() { return -1; }
        };
        List<LicenseProvider> providers = lm.getLicenseProviders();
        lm.setLicenseProviders(List.of(configured));
        try {
            lm.onApplicationEvent(new ContextRefreshedEvent(ctx));
        } finally {
            lm.setLicenseProviders(providers);
        }
        // The refresh recorded two requests, false and then true.
        assertEquals(List.of(false, true), configured.getActivationRequests());
    }
}
