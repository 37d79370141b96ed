// Stand-in for the host's MeasurementCreateException.
package org.hyperic.hq.measurement;

public class MeasurementCreateException extends org.hyperic.hq.common.ApplicationException {

    public MeasurementCreateException(String message) {
        super(message);
    }
}
