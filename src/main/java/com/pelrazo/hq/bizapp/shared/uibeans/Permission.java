package com.pelrazo.hq.bizapp.shared.uibeans;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hyperic.hq.authz.server.session.Operation;

/**
 * One row of the role editor's permission table: a permission name (view, create, ...) and, for
 * each resource type name, the operation that grants it there (null when the type has none).
 */
public class Permission {

    private final String name;
    private final Map<String, Operation> operations = new LinkedHashMap<String, Operation>();

    public Permission(String name) {
        this.name = name;
    }

    public void putOperation(String resourceTypeName, Operation op) {
        operations.put(resourceTypeName, op);
    }

    public String getName() {
        return name;
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }
}
