// Stand-in for the host's PlatformValue: a detached copy of a platform (id, name, fqdn, platform type name,
// interfaces).
package org.hyperic.hq.appdef.shared;

import java.util.ArrayList;
import java.util.List;

public class PlatformValue {

    private Integer id;
    private String name;
    private String fqdn;
    private String platformTypeName;
    private final List<IpValue> ipValues = new ArrayList<>();

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFqdn() { return fqdn; }
    public void setFqdn(String fqdn) { this.fqdn = fqdn; }
    public String getPlatformTypeName() { return platformTypeName; }
    public void setPlatformTypeName(String platformTypeName) { this.platformTypeName = platformTypeName; }

    public IpValue[] getIpValues() {
        return ipValues.toArray(new IpValue[0]);
    }

    public void addIpValue(IpValue ip) {
        ipValues.add(ip);
    }

    public void removeAllIpValues() {
        ipValues.clear();
    }
}
