/*
 * An immutable value for one service request: its id, the id of the service it was seen on, and
 * the URL. toString prints all three in that order.
 */
package com.pelrazo.hq.rt.shared;

import java.io.Serializable;

/** Value of one service request row: a URL seen on a service. */
public class RtSvcReqValue implements Serializable {

    /**
     * All three fields are set once in the constructor; there are no setters.
     */
    private final Integer id;
    private final Integer serviceId;
    private final String url;

    public RtSvcReqValue(Integer id, Integer serviceId, String url) {
        this.id = id;
        this.serviceId = serviceId;
        this.url = url;
    }

    public Integer getId() { return id; }
    public Integer getServiceId() { return serviceId; }
    public String getUrl() { return url; }

    public String toString() {
        return "RtSvcReqValue[" + id + ", " + serviceId + ", " + url + "]";
    }
}
