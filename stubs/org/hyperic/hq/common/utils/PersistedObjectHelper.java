// Stand-in for the host's PersistedObjectHelper: helpers over persisted objects.
package org.hyperic.hq.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PersistedObjectHelper {

    private PersistedObjectHelper() {
    }

    /** The ids (their getId()) of the objects, in iteration order. */
    public static List<Integer> getIdsFromCollection(Collection<?> objects) {
        List<Integer> ids = new ArrayList<>(objects.size());
        for (Object o : objects) {
            try {
                ids.add((Integer) o.getClass().getMethod("getId").invoke(o));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(o + " has no id", e);
            }
        }
        return ids;
    }
}
