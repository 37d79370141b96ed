/*
 * Reports a platform change as its old and new tokens, shifting the license count between them.
 */
package com.pelrazo.hq.license;

import org.hyperic.hq.appdef.shared.PlatformValue;

public class PlatformUpdatedZEvent 
extends PlatformCounterZEvent {
	
	public PlatformUpdatedZEvent(final PlatformValue oldPlatform, final PlatformValue newPlatform) {
		super(oldPlatform, newPlatform);
	}
}
