// Stand-in for the host's RtSvcReq entity (EAM_SERVICE_REQUEST): one URL seen on one service.
package org.hyperic.hq.rt;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "EAM_SERVICE_REQUEST")
public class RtSvcReq {

    @Id
    @Column(name = "ID")
    private Integer id;

    @Column(name = "SERVICEID", nullable = false)
    private Integer serviceId;

    @Column(name = "URL", length = 767, nullable = false)
    private String url;

    public Integer getId() { return id; }
    public Integer getServiceId() { return serviceId; }
    public String getUrl() { return url; }
}
