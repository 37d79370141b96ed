package com.pelrazo.hq.management.exception;

/**
 * A role id that names no role.
 */
public class RoleNotFoundException extends RuntimeException {

    private final int roleId;

    public RoleNotFoundException(int roleId) {
        super("Role " + roleId + " not found");
        this.roleId = roleId;
    }

    public int getRoleId() {
        return roleId;
    }
}
