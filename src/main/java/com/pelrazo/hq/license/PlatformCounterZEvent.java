/*
 * Base zevent that turns platform values into LicensedPlatformState entries for the license
 * listener. The single-platform constructor records one token with a given state. The two-platform
 * constructor compares old and new tokens and records off, on, both or nothing. Tokens come from a
 * fresh ResourceIdentifier, and a null token adds no entry, so the state collection can be empty.
 * Subclasses only choose which constructor to call, and getInstanceStates reads the collection
 * back from the payload.
 */
package com.pelrazo.hq.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.hyperic.hq.appdef.shared.PlatformValue;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public abstract class PlatformCounterZEvent 
extends Zevent {
	
	protected PlatformCounterZEvent(final PlatformValue platformValue,
			String componentState) {
		
		// Each event gets a new anonymous source ID; the payload computes its states at
		// construction time.
		super(new ZeventSourceId() {}, new PlatformCountPayload(platformValue, componentState));
	}
	
	protected PlatformCounterZEvent(final PlatformValue oldPlatform, final PlatformValue newPlatform) {
		super(new ZeventSourceId() {}, new PlatformCountPayload(oldPlatform, newPlatform));
	}

	public Collection<LicensedPlatformState> getInstanceStates() {
		// The cast holds because both constructors install a PlatformCountPayload.
		return ((PlatformCountPayload) getPayload()).instanceStates;
	}

	private static class PlatformCountPayload 
	implements ZeventPayload {
		Collection<LicensedPlatformState> instanceStates = 
			new ArrayList<LicensedPlatformState>();
		
		private PlatformCountPayload(final PlatformValue platformValue, String componentState) {
	        ResourceIdentifier identifier = new ResourceIdentifier();
            // If no token can be generated, the event carries no states and the listener passes
            // nothing on.
            String identifierToken = identifier.generateId(platformValue);
            if (identifierToken != null) {
                instanceStates.add(new LicensedPlatformState(identifierToken, componentState, new Date()));
            }
		}
		
		private PlatformCountPayload(final PlatformValue oldPlatform, final PlatformValue newPlatform) {
			
            ResourceIdentifier identifier = new ResourceIdentifier();
            String oldIdentifier = identifier.generateId(oldPlatform);
            String newIdentifier = identifier.generateId(newPlatform);
            
            // Example: tokens A and B give off for A and on for B; A and A give nothing, since the
            // identity did not change; only B gives on; only A gives off; neither gives an empty
            // list.
            if (oldIdentifier != null && newIdentifier != null) {
            	if (!oldIdentifier.equals(newIdentifier)) {
					instanceStates.add(new LicensedPlatformState(oldIdentifier, 
	                        LicensedPlatformState.PLATFORM_STATE_NOT_RUNNING, new Date()));
		            instanceStates.add(new LicensedPlatformState(newIdentifier, 
		                    LicensedPlatformState.PLATFORM_STATE_RUNNING, new Date()));
            	}
			} else if (oldIdentifier == null && newIdentifier != null) {
	            instanceStates.add(new LicensedPlatformState(newIdentifier, 
	                    LicensedPlatformState.PLATFORM_STATE_RUNNING, new Date()));
			} else if (oldIdentifier != null) {
				instanceStates.add(new LicensedPlatformState(oldIdentifier, 
	                    LicensedPlatformState.PLATFORM_STATE_NOT_RUNNING, new Date()));
			}
			
		}
		
	}
}
