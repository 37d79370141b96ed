// Stand-in for the host's Ip entity (EAM_IP): one network interface of a platform.
package org.hyperic.hq.appdef;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.shared.IpValue;

@Entity
@Table(name = "EAM_IP")
public class Ip {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "PLATFORM_ID", nullable = false)
    private Platform platform;

    @Column(name = "ADDRESS", nullable = false)
    private String address;

    @Column(name = "NETMASK")
    private String netmask;

    @Column(name = "MAC_ADDRESS")
    private String macAddress;

    public Ip() {
    }

    public Ip(Platform platform, String address, String netmask, String macAddress) {
        this.platform = platform;
        this.address = address;
        this.netmask = netmask;
        this.macAddress = macAddress;
    }

    public Integer getId() { return id; }
    public Platform getPlatform() { return platform; }
    public String getAddress() { return address; }
    public String getNetmask() { return netmask; }
    public void setNetmask(String netmask) { this.netmask = netmask; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    public IpValue getIpValue() {
        return new IpValue(address, netmask, macAddress);
    }
}
