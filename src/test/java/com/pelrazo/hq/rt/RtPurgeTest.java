/*
 * Seeds response-time statistics for a service id unique to this run and runs the data purge job
 * with response-time retention set to one day. It then checks three things: only the recent
 * statistic survives, only its request URL is left for the service, and the error rows of a purged
 * statistic are gone. The stored retention setting is read first and written back in a finally
 * block, so the shared database keeps its value even if the purge throws.
 */
package com.pelrazo.hq.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.rt.shared.ResponseTimeManager;

import java.util.List;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.measurement.DataPurgeJob;
import org.hyperic.hq.product.RtStat;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class RtPurgeTest {

    @Test
    void purgeRunDeletesRtRowsOlderThanTheCutoff() {
        ApplicationContext ctx = TestContext.start();
        JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
        // Gives a service id just below 2,000,000,000 that changes with each run, so rows left by
        // earlier runs in the shared database are unlikely to match the per-service queries below.
        int svc = 2_000_000_000 - (int) (System.nanoTime() % 1_000_000);
        long day = 86_400_000L, now = System.currentTimeMillis(), from = 500_000_000L;
        // the oldest stat sets where the purge starts; its first slice ends at from + slice
        long slice = Math.max(day, (now - day - from) / 60);
        AppdefEntityID id = new AppdefEntityID(3, svc);
        // The query below finds this stat as the row whose MIN is -1, which is how its NaN minimum
        // is expected to be stored.
        RtStat errors = ResponseTimeTest.stat(id, "/old", 2, Double.NaN, 0, 0, 1, from + 60_000);
        // One status-500 count makes the stat carry an EAM_STAT_ERRORS row, which the last
        // assertion checks is removed with it.
        errors.getStatus().put(500, 1);
        // The three /old stats begin at from, from + 60 s and from + slice − 30 s, so all of them
        // start before the first slice ends. The /new stat is only an hour old and so stays inside
        // the one-day retention.
        ctx.getBean(ResponseTimeManager.class).addData(List.of(ResponseTimeTest.stat(id, "/old", 2, 4, 4, 4, 1, from),
            ResponseTimeTest.stat(id, "/old", 2, 5, 5, 5, 1, from + slice - 30_000), errors,
            ResponseTimeTest.stat(id, "/new", 2, 6, 6, 6, 1, now - 3_600_000)));
        String stats = " FROM EAM_REQUEST_STAT r JOIN EAM_SERVICE_REQUEST q ON q.ID = r.SVCREQ_ID WHERE q.SERVICEID = ?";
        // The id is read before the purge because the stat row itself is deleted, and afterwards
        // only this id can find leftover error rows.
        Integer errorStat = jdbc.queryForObject("SELECT r.ID" + stats + " AND r.MIN = -1", Integer.class, svc);
        String set = "UPDATE EAM_CONFIG_PROPS SET PROPVALUE = ? WHERE PROPKEY = 'RT_DATA_PURGE'";
        String kept = jdbc.queryForObject("SELECT PROPVALUE FROM EAM_CONFIG_PROPS WHERE PROPKEY = 'RT_DATA_PURGE'",
                                          String.class);
        // The retention is one day in milliseconds, so every /old stat is far older than the
        // cutoff.
        jdbc.update(set, String.valueOf(day));
        try {
            ((DataPurgeJob) ctx.getBean("eeDataPurgeJob")).run();
        } finally {
            jdbc.update(set, kept);
        }
        // Only the /new stat's begin time may remain for the service.
        assertEquals(List.of(now - 3_600_000), jdbc.queryForList("SELECT r.BEGINTIME" + stats, Long.class, svc));
        assertEquals(List.of("/new"), jdbc.queryForList("SELECT URL FROM EAM_SERVICE_REQUEST WHERE SERVICEID = ?",
                                                        String.class, svc));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM EAM_STAT_ERRORS WHERE REQSTAT_ID = ?", Integer.class,
                                            errorStat));
    }
}
