// Stand-in for the host's DataPurgeJob: every hour the host reads the server settings and purges what is
// older than they keep (here the metric values, by DATA_PURGE_RAW in ms).
package org.hyperic.hq.measurement;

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
import org.springframework.scheduling.annotation.Scheduled;

public class DataPurgeJob {

    private static final Log log = LogFactory.getLog(DataPurgeJob.class);

    private final ServerConfigManager serverConfigManager;
    private final DataCompress dataCompress;

    public DataPurgeJob(ServerConfigManager serverConfigManager, MeasurementManager measurementManager,
                        EventLogManager eventLogManager, DataCompress dataCompress,
                        ConcurrentStatsCollector concurrentStatsCollector, AlertManager alertManager,
                        DataManager dataManager) {
        // Only the settings and the compressor are kept; the other managers are accepted and
        // dropped, so this stub purges no event logs or alerts, unlike the host's job.
        this.serverConfigManager = serverConfigManager;
        this.dataCompress = dataCompress;
    }

    /** The host's purge run. */
    @Scheduled(initialDelay = 3600000, fixedDelay = 3600000)
    public void run() {
        try {
            purge(serverConfigManager.getConfig(), System.currentTimeMillis());
        } catch (Exception e) {
            log.error("Data purge failed", e);
        }
    }

    protected void purge(Properties conf, long now) {
        String raw = conf.getProperty("DATA_PURGE_RAW");
        if (raw != null) {
            log.info("Purged " + dataCompress.purgeMeasurements(now - Long.parseLong(raw)) + " metric values");
        }
    }
}
