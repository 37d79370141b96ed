// Stand-in for the host's MeasurementNotFoundException: no such measurement.
package org.hyperic.hq.measurement;

public class MeasurementNotFoundException extends Exception {

    public MeasurementNotFoundException(String message) {
        super(message);
    }
}
