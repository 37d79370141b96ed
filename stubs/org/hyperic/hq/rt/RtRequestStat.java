// Stand-in for the host's RtRequestStat entity (EAM_REQUEST_STAT): one response-time stat of a URL.
package org.hyperic.hq.rt;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.product.RtStat;

@Entity
@Table(name = "EAM_REQUEST_STAT")
public class RtRequestStat {

    @Id
    @Column(name = "ID")
    private Integer id;

    @Column(name = "IPADDR", length = 64)
    private String ipAddr;

    @ManyToOne
    @JoinColumn(name = "SVCREQ_ID", nullable = false)
    private RtSvcReq svcReq;

    @Column(name = "MIN")
    private double min;

    @Column(name = "MAX")
    private double max;

    @Column(name = "TOTAL")
    private double total;

    @Column(name = "COUNT")
    private int count;

    @Column(name = "BEGINTIME")
    private long beginTime;

    @Column(name = "ENDTIME")
    private long endTime;

    @Column(name = "SVCTYPE")
    private int svcType;

    /** The row as an RtStat of its service and URL. */
    public RtStat getRequestStat() {
        RtStat stat = new RtStat(svcReq.getServiceId(), svcType);
        stat.setUrl(svcReq.getUrl());
        stat.setIp(ipAddr);
        stat.setMin(min);
        stat.setMax(max);
        stat.setTotal(total);
        stat.setCount(count);
        stat.setBegin(beginTime);
        stat.setEnd(endTime);
        return stat;
    }
}
