// Stand-in for the host's DataCompress: purging of stored metric values (EAM_MEASUREMENT_DATA).
package org.hyperic.hq.measurement.shared;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DataCompress {

    private final JdbcTemplate jdbc;

    public DataCompress(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Removes the metric values older than the cutoff; gives how many. */
    public int purgeMeasurements(long before) {
        return jdbc.update("DELETE FROM EAM_MEASUREMENT_DATA WHERE TIMESTAMP < ?", before);
    }
}
