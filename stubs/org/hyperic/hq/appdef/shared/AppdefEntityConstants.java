// Stand-in for the host's AppdefEntityConstants: the appdef entity types.
package org.hyperic.hq.appdef.shared;

public final class AppdefEntityConstants {

    private AppdefEntityConstants() {
    }

    public static final int APPDEF_TYPE_PLATFORM = 1;
    public static final int APPDEF_TYPE_SERVER = 2;
    public static final int APPDEF_TYPE_SERVICE = 3;
    public static final int APPDEF_TYPE_APPLICATION = 4;
    public static final int APPDEF_TYPE_GROUP = 5;
    public static final int APPDEF_TYPE_POLICY = 6;
}
