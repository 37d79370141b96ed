// Stand-in for the host's IpValue: a detached copy of one platform interface.
package org.hyperic.hq.appdef.shared;

public class IpValue {

    private String address;
    private String netmask;
    private String macAddress;

    public IpValue(String address, String netmask, String macAddress) {
        this.address = address;
        this.netmask = netmask;
        this.macAddress = macAddress;
    }

    public String getAddress() { return address; }
    public String getNetmask() { return netmask; }
    public String getMACAddress() { return macAddress; }
}
