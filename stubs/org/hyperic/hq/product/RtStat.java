// Stand-in for the host's RtStat: response times of one URL over a time span, as an agent reports them.
package org.hyperic.hq.product;

import java.util.Hashtable;

public class RtStat {

    private final Integer svcID;
    private int svcType;
    private String url;
    private String ip;
    private double min = Double.NaN;
    private double max = Double.NaN;
    private double total;
    private int count;
    private long begin;
    private long end;
    private final Hashtable<Integer, Integer> status = new Hashtable<>();

    public RtStat(Integer svcID) {
        this.svcID = svcID;
    }

    public RtStat(Integer svcID, int svcType) {
        this.svcID = svcID;
        this.svcType = svcType;
    }

    public int getSvcID() { return svcID.intValue(); }
    public int getSvcType() { return svcType; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public double getMin() { return min; }
    public void setMin(double min) { this.min = min; }
    public double getMax() { return max; }
    public void setMax(double max) { this.max = max; }
    public double getTotal() { return total; }
    public void setTotal(double total) { this.total = total; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public long getBegin() { return begin; }
    public void setBegin(long begin) { this.begin = begin; }
    public long getEnd() { return end; }
    public void setEnd(long end) { this.end = end; }
    /** Error counts by status code. */
    public Hashtable<Integer, Integer> getStatus() { return status; }

    /** Folds another stat of the same service in: lowest min, highest max, summed totals, widest span. */
    public void recompute(RtStat other) {
        boolean first = count == 0 && Double.isNaN(min);
        if (url == null) {
            url = other.url;
            svcType = other.svcType;
        }
        min = first || other.min < min ? other.min : min;
        max = first || other.max > max ? other.max : max;
        total += other.total;
        count += other.count;
        begin = first || other.begin < begin ? other.begin : begin;
        end = first || other.end > end ? other.end : end;
        other.status.forEach((code, n) -> status.merge(code, n, Integer::sum));
    }

    public String toString() {
        return "RtStat[svc=" + svcID + ", type=" + svcType + ", url=" + url + ", min=" + min + ", max=" + max
               + ", total=" + total + ", count=" + count + ", " + begin + ".." + end + "]";
    }
}
