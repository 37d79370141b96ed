// Stand-in for the host's AppdefEntityID: an appdef entity as its type and instance id.
package org.hyperic.hq.appdef.shared;

import java.io.Serializable;

public class AppdefEntityID implements Serializable {

    private final int type;
    private final int id;

    public AppdefEntityID(int type, int id) {
        this.type = type;
        this.id = id;
    }

    public int getType() { return type; }
    public int getID() { return id; }
    public Integer getId() { return id; }
    public boolean isPlatform() { return type == AppdefEntityConstants.APPDEF_TYPE_PLATFORM; }
    public boolean isServer() { return type == AppdefEntityConstants.APPDEF_TYPE_SERVER; }
    public boolean isService() { return type == AppdefEntityConstants.APPDEF_TYPE_SERVICE; }
    public boolean isApplication() { return type == AppdefEntityConstants.APPDEF_TYPE_APPLICATION; }
    public boolean isGroup() { return type == AppdefEntityConstants.APPDEF_TYPE_GROUP; }

    /** "type:id", e.g. "1:10001". */
    public String getAppdefKey() {
        return type + ":" + id;
    }

    public boolean equals(Object o) {
        return o instanceof AppdefEntityID && ((AppdefEntityID) o).type == type && ((AppdefEntityID) o).id == id;
    }

    public int hashCode() {
        return 31 * type + id;
    }

    public String toString() {
        return getAppdefKey();
    }
}
