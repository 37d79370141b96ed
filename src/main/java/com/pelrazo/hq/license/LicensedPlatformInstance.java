/*
 * Value object wrapping a platform identifier token. Equality and hash code depend only on the
 * identifier string, so two instances built from the same token are interchangeable as set members
 * or map keys. The identifier type is always the fixed constant, whatever token is given.
 */
package com.pelrazo.hq.license;

/*
 * This class handles the identifier for this platform
 */
public class LicensedPlatformInstance {
    
    private final String identifier;
    private final String identifierType;
    public static final String LICENSED_PLATFORM_IDENTIFIER = "ipmac";
    
    public LicensedPlatformInstance(String identifier) {
        this.identifier = identifier;
        this.identifierType = LICENSED_PLATFORM_IDENTIFIER;
    }
    
    public String getIdentifier() {
        return identifier;
    }

    public String getIdentifierType() {
        return identifierType;
    }
    
    public String toString() {
        return identifier; 
    }
    
    /**
     * Requires a non-null identifier, since both equals and hashCode dereference it; the constant
     * type plays no part in equality.
     */
    public boolean equals(Object otherObject) {
        if (otherObject == null || !(otherObject instanceof LicensedPlatformInstance)) {
            return false;
        }
        LicensedPlatformInstance other = (LicensedPlatformInstance) otherObject;
        return identifier.equals(other.getIdentifier());
    }
    
    public int hashCode() {
        return identifier.hashCode();
    }
}
