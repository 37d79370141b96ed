package com.pelrazo.hq.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelrazo.hq.TestContext;
import com.pelrazo.hq.rt.shared.ResponseTimeManager;

import java.util.List;

import org.hyperic.hq.measurement.DataPurgeJob;
import org.hyperic.hq.product.RtStat;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class RtPurgeTest {

    static RtStat stat(int svc, String url, double min, long begin) {
        RtStat r = new RtStat(svc, 2);
        r.setUrl(url);
        r.setIp("192.0.2.8");
        r.setMin(min);
        r.setMax(min);
        r.setTotal(min);
        r.setCount(1);
        r.setBegin(begin);
        r.setEnd(begin + 60_000);
        return r;
    }

    @Test
    void purgeRunDeletesRtRowsOlderThanTheCutoff() {
        ApplicationContext ctx = TestContext.start();
        JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
        int svc = 2_000_000_000 - (int) (System.nanoTime() % 1_000_000);
        long day = 86_400_000L, now = System.currentTimeMillis(), from = 500_000_000L;
        // the oldest stat sets where the purge starts; its first slice ends at from + slice
        long slice = Math.max(day, (now - day - from) / 60);
        RtStat errors = stat(svc, "/old", Double.NaN, from + 60_000);
        errors.getStatus().put(500, 1);
        ctx.getBean(ResponseTimeManager.class).addData(List.of(stat(svc, "/old", 4, from),
            stat(svc, "/old", 5, from + slice - 30_000), errors, stat(svc, "/new", 6, now - 3_600_000)));
        String stats = " FROM EAM_REQUEST_STAT r JOIN EAM_SERVICE_REQUEST q ON q.ID = r.SVCREQ_ID WHERE q.SERVICEID = ?";
        Integer errorStat = jdbc.queryForObject("SELECT r.ID" + stats + " AND r.MIN = -1", Integer.class, svc);
        jdbc.update("DELETE FROM EAM_CONFIG_PROPS WHERE PROPKEY = 'RT_DATA_PURGE'");
        jdbc.update("INSERT INTO EAM_CONFIG_PROPS (PROPKEY, PROPVALUE) VALUES ('RT_DATA_PURGE', ?)", String.valueOf(day));
        try {
            ((DataPurgeJob) ctx.getBean("eeDataPurgeJob")).run();
        } finally {
            jdbc.update("DELETE FROM EAM_CONFIG_PROPS WHERE PROPKEY = 'RT_DATA_PURGE'");
        }
        assertEquals(List.of(now - 3_600_000), jdbc.queryForList("SELECT r.BEGINTIME" + stats, Long.class, svc));
        assertEquals(List.of("/new"), jdbc.queryForList("SELECT URL FROM EAM_SERVICE_REQUEST WHERE SERVICEID = ?",
                                                        String.class, svc));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM EAM_STAT_ERRORS WHERE REQSTAT_ID = ?", Integer.class,
                                            errorStat));
    }
}
