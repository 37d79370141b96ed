// Stand-in for the host's StringUtil: small string helpers.
package org.hyperic.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

public final class StringUtil {

    private StringUtil() {
    }

    /** Every occurrence of find in source replaced by repl. */
    public static String replace(String source, String find, String repl) {
        if (source == null || find == null || find.isEmpty()) {
            return source;
        }
        return source.replace(find, repl == null ? "" : repl);
    }

    public static String listToString(Collection<?> list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
