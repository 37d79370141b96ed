package com.pelrazo.hq.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hyperic.hq.appdef.shared.IpValue;
import org.hyperic.hq.appdef.shared.PlatformValue;

/**
 * Makes a platform's licence token of the "ipmac" kind (see LicensedPlatformInstance): the
 * platform's network interfaces as "address/MAC", sorted and joined by commas. Loopback
 * addresses and missing or all-zero MAC addresses don't identify a machine and are left out; a
 * platform with no other interface has no token and is not licenseable.
 */
public class ResourceIdentifier {

    /** The platform's token, or null when it has none. */
    public String generateId(PlatformValue platform) {
        if (platform == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        for (IpValue ip : platform.getIpValues()) {
            String address = ip.getAddress() == null ? "" : ip.getAddress().trim();
            String mac = ip.getMACAddress() == null ? "" : ip.getMACAddress().trim().toUpperCase();
            if (address.isEmpty() || isLoopback(address) || mac.replaceAll("[^0-9A-F]|0", "").isEmpty()) {
                continue;
            }
            String part = address + "/" + mac;
            if (!parts.contains(part)) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        Collections.sort(parts);
        return String.join(",", parts);
    }

    public boolean isLicenseable(PlatformValue platform) {
        return generateId(platform) != null;
    }

    private static boolean isLoopback(String address) {
        return address.startsWith("127.") || address.equals("::1") || address.equals("0:0:0:0:0:0:0:1")
            || address.equalsIgnoreCase("localhost");
    }
}
