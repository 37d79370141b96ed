// Stand-in for the host's AppdefEntityTypeID: an appdef type and the id of one resource type of it.
package org.hyperic.hq.appdef.shared;

import java.io.Serializable;

public class AppdefEntityTypeID implements Serializable {

    private final int type;
    private final int id;

    public AppdefEntityTypeID(int type, int id) {
        this.type = type;
        this.id = id;
    }

    public int getType() { return type; }
    public Integer getId() { return id; }
}
