// Stand-in for the host's TemplateNotFoundException.
package org.hyperic.hq.measurement;

public class TemplateNotFoundException extends org.hyperic.hq.common.ApplicationException {

    public TemplateNotFoundException(String message) {
        super(message);
    }
}
