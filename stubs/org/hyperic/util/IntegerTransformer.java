// Stand-in for the host's IntegerTransformer: maps a resource id to a value, null to drop it.
package org.hyperic.util;

public abstract class IntegerTransformer<T> {

    public abstract T transform(Integer id);
}
