// Stand-in for the host's AppdefResourceTypeValue: a platform, server or service type, or a group's member type.
package org.hyperic.hq.appdef.shared;

public class AppdefResourceTypeValue {

    private final int appdefType;
    private final Integer id;
    private final String name;

    public AppdefResourceTypeValue(int appdefType, Integer id, String name) {
        this.appdefType = appdefType;
        this.id = id;
        this.name = name;
    }

    public int getAppdefType() { return appdefType; }
    public Integer getId() { return id; }
    public String getName() { return name; }
}
