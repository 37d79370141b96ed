/*
 * Extends the standard measurement data purge so that each run also deletes response-time records.
 * purge runs the inherited purge first and then purgeRt. purgeRt reads the RT_DATA_PURGE age from
 * the same configuration and deletes request info older than now minus that age.
 */
package com.pelrazo.hq.measurement;

import com.pelrazo.hq.rt.shared.ResponseTimeManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.common.shared.ServerConfigManager;
import org.hyperic.hq.events.shared.AlertManager;
import org.hyperic.hq.events.shared.EventLogManager;
import org.hyperic.hq.measurement.shared.DataCompress;
import org.hyperic.hq.measurement.shared.DataManager;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.hq.stats.ConcurrentStatsCollector;
import org.hyperic.util.TimeUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("eeDataPurgeJob")
public class DataPurgeJob extends
        org.hyperic.hq.measurement.DataPurgeJob {
    private static final String logCtx = "DataPurgeJob";

    private final Log log = LogFactory.getLog(logCtx);

    private ResponseTimeManager rtManager;
    
    @Autowired
    public DataPurgeJob(ServerConfigManager serverConfigManager,
                        MeasurementManager measurementManager,
                        EventLogManager eventLogManager,
                        DataCompress dataCompress,
                        ResponseTimeManager rtManager,
                        ConcurrentStatsCollector concurrentStatsCollector,
                        AlertManager alertManager,
                        DataManager dataManager) {
        super(serverConfigManager, measurementManager, eventLogManager,
            dataCompress, concurrentStatsCollector, alertManager, dataManager);
        this.rtManager = rtManager;
    }

    @Override
    protected void purge(Properties conf, long now) {
        super.purge(conf, now);
        purgeRt(conf, now);
    }

    /**
     * Example: now 1,000,000,000 and RT_DATA_PURGE 86,400,000 give a cutoff of 913,600,000. A
     * missing or non-numeric property makes parseLong throw NumberFormatException after the
     * inherited purge has already finished.
     */
    private void purgeRt(Properties conf, long now) {
        String purgeRtString = conf.getProperty("RT_DATA_PURGE");
        long purgeRt = Long.parseLong(purgeRtString);
        log.info("Purging RT data older than " + TimeUtil.toString(now - purgeRt));
        int rowsDeleted = rtManager.deleteRequestInfo(-1L, now - purgeRt);
        log.info("Done (Deleted " + rowsDeleted + " RT rows)");
    }

}
