// Stand-in for the host's StopWatch: elapsed time, with named marks.
package org.hyperic.util.timer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Measures time since construction or reset and sums each tag's begin-to-end spans; unmatched ends
 * are ignored.
 */
public class StopWatch {

    private long start = System.currentTimeMillis();
    private final Map<String, Long> begun = new LinkedHashMap<>();
    private final Map<String, Long> marks = new LinkedHashMap<>();

    public void markTimeBegin(String tag) {
        begun.put(tag, System.currentTimeMillis());
    }

    public void markTimeEnd(String tag) {
        Long b = begun.remove(tag);
        if (b != null) {
            marks.merge(tag, System.currentTimeMillis() - b, Long::sum);
        }
    }

    public long getElapsed() {
        return System.currentTimeMillis() - start;
    }

    public void reset() {
        start = System.currentTimeMillis();
        begun.clear();
        marks.clear();
    }

    public String toString() {
        return "[elapsed=" + getElapsed() + "ms" + (marks.isEmpty() ? "" : " " + marks) + "]";
    }
}
