// Stand-in for the host's AppdefGroupNotFoundException.
package org.hyperic.hq.appdef.shared;

public class AppdefGroupNotFoundException extends AppdefEntityNotFoundException {

    public AppdefGroupNotFoundException(String message) {
        super(message);
    }
}
