/*
 * analyze walks the entity's enabled measurements; for each it issues one alert count query and up
 * to two value count queries through JdbcTemplate, keeps only nonzero counts as ProblemCount
 * entries, and packs them with the window and aggregate data into an AnalysisInfo that also
 * supplies the baselines.
 */
package com.pelrazo.hq.measurement.server.session;

import com.pelrazo.hq.measurement.shared.BaselineManager;

import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.measurement.ext.ProblemCount;
import org.hyperic.hq.measurement.server.session.Baseline;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementDAO;
import org.hyperic.hq.measurement.shared.DataManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Out-of-bounds analysis: reads each measurement's expected range from its stored baseline, and
 * counts per measurement the alerts fired and the values of a window over the maximum and under
 * the minimum.
 */
@Component
public class OOBAnalyzer {

    /**
     * Problem type codes stored in each ProblemCount: 1 for alerts fired, 2 for values over the
     * maximum, 3 for values under the minimum.
     */
    public static final int PROBLEM_ALERT = 1;
    public static final int PROBLEM_OVER = 2;
    public static final int PROBLEM_UNDER = 3;

    private final MeasurementDAO measurementDAO;
    private final ResourceManager resourceManager;
    private final BaselineManager baselineManager;
    private final DataManager dataManager;
    private final JdbcTemplate jdbc;

    /** The baseline manager is resolved on first use: it needs this analyzer to be built. */
    @Autowired
    public OOBAnalyzer(MeasurementDAO measurementDAO, ResourceManager resourceManager,
                       @Lazy BaselineManager baselineManager, DataManager dataManager, JdbcTemplate jdbc) {
        this.measurementDAO = measurementDAO;
        this.resourceManager = resourceManager;
        this.baselineManager = baselineManager;
        this.dataManager = dataManager;
        this.jdbc = jdbc;
    }

    /** Nothing to keep: each analysis reads the baselines as they are stored. */
    public void setBaseline(Baseline baseline) {
    }

    /** Analyses the entity's enabled measurements over [begin, end). */
    @Transactional(readOnly = true)
    public AnalysisInfo analyze(AppdefEntityID aid, long begin, long end) {
        Resource resource = resourceManager.findResource(aid);
        List<Measurement> metrics = measurementDAO.findEnabledByResource(resource, true);
        List<ProblemCount> problems = new ArrayList<ProblemCount>();
        AnalysisInfo info = new AnalysisInfo(measurementDAO, resourceManager, baselineManager);
        info.setAid(aid);
        for (Measurement m : metrics) {
            // Counts alerts of definitions tied to this measurement with CTIME in [begin, end), so
            // an alert exactly at end belongs to the next window.
            Long alerts = jdbc.queryForObject("SELECT COUNT(*) FROM EAM_ALERT A JOIN EAM_ALERT_DEFINITION D"
                                              + " ON D.ID = A.ALERT_DEFINITION_ID WHERE D.MEASUREMENT_ID = ?"
                                              + " AND A.CTIME >= ? AND A.CTIME < ?", Long.class, m.getId(), begin, end);
            // Zero counts add no entry, so a measurement with no problems is absent from the list.
            if (alerts > 0) {
                problems.add(new ProblemCount(m.getId(), PROBLEM_ALERT, alerts.intValue()));
            }
            Baseline range = info.getBaseline(m.getId());
            // Without a baseline the alert count still stands, but no over or under counts are
            // made.
            if (range == null) {
                continue;
            }
            // Each bound is checked alone: a baseline with only a maximum yields only over counts.
            if (range.getMaxExpectedVal() != null) {
                addCount(problems, m.getId(), PROBLEM_OVER, ">", range.getMaxExpectedVal(), begin, end);
            }
            if (range.getMinExpectedVal() != null) {
                addCount(problems, m.getId(), PROBLEM_UNDER, "<", range.getMinExpectedVal(), begin, end);
            }
        }
        info.setBegin(begin);
        info.setEnd(end);
        info.setProblems(problems);
        // Aggregate data covers every enabled measurement, including those without a baseline.
        info.setDataMap(dataManager.getAggregateDataByMetric(metrics, begin, end, true));
        return info;
    }

    /**
     * op is spliced into the SQL text, and analyze passes only ">" or "<"; the bound is a bound
     * parameter and the comparison is strict, so with a maximum of 80 a value of 80.0 is not
     * counted but 80.5 is.
     */
    private void addCount(List<ProblemCount> problems, Integer mid, int type, String op, double bound,
                          long begin, long end) {
        Long n = jdbc.queryForObject("SELECT COUNT(*) FROM EAM_MEASUREMENT_DATA WHERE MEASUREMENT_ID = ?"
                                     + " AND TIMESTAMP >= ? AND TIMESTAMP < ? AND VALUE " + op + " ?",
                                     Long.class, mid, begin, end, bound);
        if (n > 0) {
            problems.add(new ProblemCount(mid, type, n.intValue()));
        }
    }
}
