package com.pelrazo.hq.reporting.server.session;

/**
 * Raised when a report can't be found, filled or exported, or a gatherer lacks what it needs.
 */
public class ReportingException extends Exception {

    public ReportingException(String message) {
        super(message);
    }

    public ReportingException(Throwable cause) {
        super(cause);
    }

    public ReportingException(String message, Throwable cause) {
        super(message, cause);
    }
}
