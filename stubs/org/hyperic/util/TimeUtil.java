// Stand-in for the host's TimeUtil: time formatting.
package org.hyperic.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static String toString(long time) {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm aa zzz").format(new Date(time));
    }
}
