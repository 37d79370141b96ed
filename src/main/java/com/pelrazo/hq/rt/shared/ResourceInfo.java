/*
 * Holds a display name and an optional entity id for the resource a summary describes; UrlInfo
 * extends it to name URLs.
 */
package com.pelrazo.hq.rt.shared;

import java.io.Serializable;

import org.hyperic.hq.appdef.shared.AppdefEntityID;

/** Names the resource a performance summary is about. */
public class ResourceInfo implements Serializable {

    private String name;
    private AppdefEntityID entityId;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public AppdefEntityID getEntityId() { return entityId; }
    public void setEntityId(AppdefEntityID entityId) { this.entityId = entityId; }

    public String toString() {
        // Prints the name alone when the entity id is null, otherwise the name followed by the id
        // in parentheses.
        return name + (entityId == null ? "" : "(" + entityId + ")");
    }
}
