/*
 * Keeps an in-memory cache of compiled reports keyed by their file in the report directory. The
 * scan runs once after construction and again at the start of every getReport and getReports call,
 * so lookups reflect files added, changed or removed since the last call. Files ending in .jrxml
 * are compiled from source and .jasper files are read as serialized reports. An entry is rebuilt
 * only when it is new or says it needs recompiling, and both lookups read the map under its own
 * lock.
 */
package com.pelrazo.hq.reporting.server.session;

import com.pelrazo.hq.reporting.shared.ReportUtil;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component 
public class ReportRepository {

    private Log _log = LogFactory.getLog(ReportRepository.class);

    /**
     * Synchronized because scans and lookups may come from several threads; iterating it still
     * needs an explicit lock on the map.
     */
    private Map<File,Report> _reports = 
        Collections.synchronizedMap(new HashMap<File,Report>());

    @PostConstruct
    void scanReportDirectory() {
        _log.info("Scanning files from " + ReportUtil.getReportDir().getDescription());

        File[] reports = new File[0];

        try {
            // If listing throws IOException the cache is left as it is; if listFiles returns null,
            // the retainAll below empties the cache.
            reports = ReportUtil.getReportDir().getFile().listFiles(
                    new FilenameFilter() {
                        public boolean accept(File file, String name) {
                            return name.endsWith(".jrxml") || name.endsWith(".jasper");
                        }
                    });
            // Reports follow the directory: entries whose file is gone are dropped.
            _reports.keySet().retainAll(reports == null ? List.of() : List.of(reports));
        } catch (IOException e) {
            _log.warn("Error scanning report directory: " + e.getMessage());
        }

        // listFiles returns null when the directory is missing or unreadable
        if (reports == null) {
            reports = new File[0];
        }

        for (int i = 0; i < reports.length; i++) {
            _log.info("Checking " + reports[i]);

            Report r = _reports.get(reports[i]);

            // An existing entry is kept unless it reports that it needs recompiling, so unchanged
            // files are not compiled again on every lookup.
            if ((r != null) && !r.needsRecompile()) {
                continue;
            }

            _log.info("Re-loading " + reports[i]);

            // The stream is closed after either branch, including when compiling or deserializing
            // fails.
            try (InputStream is = new FileInputStream(reports[i])) {
                JasperReport jr;

                if (reports[i].getName().endsWith(".jrxml")) {
                    _log.info("Compiling " + reports[i]);
                    jr = JasperCompileManager.compileReport(is);
                } else {
                    _log.info("Reading " + reports[i] + " from disk.");
                    ObjectInput in = new ObjectInputStream(is);
                    jr = (JasperReport) in.readObject();
                }

                final Report report = new Report(reports[i], jr);
                // Replaces any earlier entry for the same file.
                final Report last = _reports.put(reports[i], report);
                _log.debug("Added report=" + report + " (last=" + last + ")");
            } catch (Exception e) {
                // We catch any exception here because we don't
                // want a bad report to stop all other reports
                // from working
                _log.error("Unable to compile report " + reports[i], e);
            }
        }
    }

    public Report getReport(String name) {
        scanReportDirectory();

        // Iterating a synchronized map requires holding its lock. The search is linear and returns
        // the first report whose name matches, or null when none does; if two files give the same
        // name, HashMap order decides which one is returned.
        synchronized (_reports) {
            for (Iterator<Report> i = _reports.values().iterator(); i.hasNext();) {
                Report r = i.next();

                if (r.getName().equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    public List<Report> getReports() {
        scanReportDirectory();

        ArrayList<Report> reports = new ArrayList<Report>();

        synchronized (_reports) {
            for (Iterator<Report> i = _reports.values().iterator(); i.hasNext();) {
                reports.add(i.next());
            }
        }

        // Sorts the copy by name with case-sensitive String.compareTo, so callers get an
        // alphabetical list independent of HashMap order.
        Collections.sort(reports, new ReportComparator());

        return reports;
    }

    class ReportComparator implements Comparator<Report> {
        public int compare(Report o1, Report o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
