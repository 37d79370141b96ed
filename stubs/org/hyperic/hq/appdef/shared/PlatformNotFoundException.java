// Stand-in for the host's PlatformNotFoundException.
package org.hyperic.hq.appdef.shared;

public class PlatformNotFoundException extends AppdefEntityNotFoundException {

    public PlatformNotFoundException(String message) {
        super(message);
    }
}
