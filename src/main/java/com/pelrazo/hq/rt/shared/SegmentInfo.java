package com.pelrazo.hq.rt.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A labelled row of segments (LOW, AVG or PEAK), one slot per service type. */
public class SegmentInfo implements Serializable {

    private final String label;
    private final List<Segment> segments = new ArrayList<Segment>();

    public SegmentInfo(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }
    public List<Segment> getSegments() { return segments; }

    /** Sets the segment at index, growing the list with empty slots as needed. */
    public void addSegment(int index, Segment segment) {
        while (segments.size() <= index) {
            segments.add(null);
        }
        segments.set(index, segment);
    }

    public String toString() {
        return label + segments;
    }
}
