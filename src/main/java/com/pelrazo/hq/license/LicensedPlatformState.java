/*
 * Records one platform identity together with an on or off state string and the time the state was
 * observed. The string constructor wraps a token in a LicensedPlatformInstance, and the identifier
 * getters delegate to that instance. Providers receive collections of these through
 * setManagedComponentStates to track which platforms are running.
 */
package com.pelrazo.hq.license;

import java.util.Date;

public class LicensedPlatformState {
    
    private final LicensedPlatformInstance LicensedPlatformInstance;
    private final String licensedPlatformState;
    private final Date timestamp;
    public static final String PLATFORM_STATE_RUNNING = "on";
    public static final String  PLATFORM_STATE_NOT_RUNNING = "off";

    public LicensedPlatformState(LicensedPlatformInstance componentInstance, String componentState, Date timestamp) {
        this.LicensedPlatformInstance = componentInstance;
        this.licensedPlatformState = componentState;
        // A null timestamp is replaced with the creation time, so getTimestamp never returns null.
        this.timestamp = timestamp == null ? new Date() : timestamp;
    }
    
    public LicensedPlatformState(String identifier, String componentState, Date timestamp) {
        this(new LicensedPlatformInstance(identifier), componentState, timestamp);
    }

    public LicensedPlatformInstance getInstance() {
        return LicensedPlatformInstance;
    }

    public String getComponentState() {
        return licensedPlatformState;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getIdentifier() {
        return LicensedPlatformInstance.getIdentifier();
    }

    public String getIdentifierType() {
        return LicensedPlatformInstance.getIdentifierType();
    }

    /**
     * Only the exact string "on" counts as running; "off" or any other value gives false, and a
     * null state would throw.
     */
    public boolean isRunning() {
        return licensedPlatformState.equals(PLATFORM_STATE_RUNNING);
    }

}
