// Stand-in for the host's ConfigFetchException.
package org.hyperic.hq.appdef.shared;

public class ConfigFetchException extends org.hyperic.hq.common.ApplicationException {

    public ConfigFetchException(String message) {
        super(message);
    }
}
