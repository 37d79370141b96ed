// Stand-in for the host's ServiceNotFoundException.
package org.hyperic.hq.appdef.shared;

public class ServiceNotFoundException extends AppdefEntityNotFoundException {

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
