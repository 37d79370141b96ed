/*
 * Carries one response-time summary: three SegmentInfo rows for low, average and peak, the URL and
 * request counts, and the resource it describes with its parent. All fields start null and are
 * filled through setters; toString joins them on one line.
 */
package com.pelrazo.hq.rt.shared;

import java.io.Serializable;

/** Low, average and peak response times of one resource or URL, with its counts. */
public class PerformanceSummary implements Serializable {

    /**
     * Each SegmentInfo row holds one Segment slot per service type, placed by
     * SegmentInfo.addSegment.
     */
    private SegmentInfo low;
    private SegmentInfo avg;
    private SegmentInfo peak;
    private Integer urlCount;
    private Integer requestCount;
    private ResourceInfo parent;
    /**
     * The resource this summary describes; parent names the resource it sits under.
     */
    private ResourceInfo me;

    public SegmentInfo getLow() { return low; }
    public void setLow(SegmentInfo low) { this.low = low; }
    public SegmentInfo getAvg() { return avg; }
    public void setAvg(SegmentInfo avg) { this.avg = avg; }
    public SegmentInfo getPeak() { return peak; }
    public void setPeak(SegmentInfo peak) { this.peak = peak; }
    public Integer getUrlCount() { return urlCount; }
    public void setUrlCount(Integer urlCount) { this.urlCount = urlCount; }
    public Integer getRequestCount() { return requestCount; }
    public void setRequestCount(Integer requestCount) { this.requestCount = requestCount; }
    public ResourceInfo getParent() { return parent; }
    public void setParent(ResourceInfo parent) { this.parent = parent; }
    public ResourceInfo getMe() { return me; }
    public void setMe(ResourceInfo me) { this.me = me; }

    /**
     * With me "a", parent "b" and everything else null, this gives "PerformanceSummary[a in b:
     * null null null, urls=null, requests=null]".
     */
    public String toString() {
        return "PerformanceSummary[" + me + " in " + parent + ": " + low + " " + avg + " " + peak
               + ", urls=" + urlCount + ", requests=" + requestCount + "]";
    }
}
