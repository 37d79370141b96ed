/*
 * Immutable pairing of a resource group with a state string, with the class's two state values, OK
 * and TO_UPDATE, reachable through static getters.
 */
package com.pelrazo.hq.bizapp.shared;

import org.hyperic.hq.authz.server.session.ResourceGroup;

public class GroupState {
    
    private final ResourceGroup group;
    
    private final String state; 

    private static final String OK = "OK";
    
    private static final String TO_UPDATE = "TO_UPDATE";
    	
    public GroupState(ResourceGroup group, String state) {
        this.group = group;
        this.state = state;
    }

    public static final String getToUpdate() {
        return TO_UPDATE;
    }

    public static final String getOk() {
        return OK;
    }

    public String getGroupName() {
        return group.getName();
    }
    
    /**
     * Returns the instance ID of the group's backing resource.
     */
    public Integer getGroupResourceId() {
        return group.getResource().getInstanceId();
    }
}
