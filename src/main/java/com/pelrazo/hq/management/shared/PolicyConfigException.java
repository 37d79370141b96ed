package com.pelrazo.hq.management.shared;

/**
 * A policy's config or measurements could not be applied to a resource.
 */
public class PolicyConfigException extends Exception {

    public PolicyConfigException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
