package com.pelrazo.hq.reporting.server.session;

import com.pelrazo.hq.reporting.shared.ReportUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves resources against the report directory instead of the classpath. Class loading still
 * goes to the parent loader.
 */
public class ReportClassLoader extends ClassLoader {
    private static Log _log =
        LogFactory.getLog(ReportClassLoader.class);
    
    public ReportClassLoader() {
        super(ReportClassLoader.class.getClassLoader());
    }

    public URL getResource(String name) {
        try {
            File res = new File(ReportUtil.getReportDir().getFile(), name);
            if (!res.exists()) {
                // A missing file is only logged, and its URL is still returned.
                _log.error("Unable to find " + name + " at  " +
                           res.getAbsolutePath());
            }
            return res.toURL();
            
        } catch (MalformedURLException e) {
            _log.error("Error finding resource " + name, e);
            // Failures return null, which is the ClassLoader convention for a resource that was
            // not found.
            return null;
            
        } catch (IOException e) {
            _log.error("Error finding resource " + name, e);
            return null;
        }
    }
}
