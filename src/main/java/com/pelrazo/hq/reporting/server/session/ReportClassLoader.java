package com.pelrazo.hq.reporting.server.session;

import com.pelrazo.hq.reporting.shared.ReportUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves resources against the report directory first, then the parent loader. Class loading
 * still goes to the parent loader.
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
                // A name the report directory lacks gets what the parent gives (null when none has it).
                return getParent().getResource(name);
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
