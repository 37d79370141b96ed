/*
 * Signals that one platform stopped running, carrying its identifier token marked off for the
 * license count.
 */
package com.pelrazo.hq.license;

import org.hyperic.hq.appdef.shared.PlatformValue;

public class DecrementPlatformCountZEvent 
extends PlatformCounterZEvent {
	public DecrementPlatformCountZEvent(PlatformValue platform) {
		super(platform, LicensedPlatformState.PLATFORM_STATE_NOT_RUNNING );
	}	
}
