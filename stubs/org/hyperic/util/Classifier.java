// Stand-in for the host's Classifier: sorts the elements of a collection into groups by a name.
package org.hyperic.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class Classifier<S, N, V> {

    public static class NameValue<N, V> {
        private final N name;
        private final V value;

        public NameValue(N name, V value) {
            this.name = name;
            this.value = value;
        }
    }

    public abstract NameValue<N, V> classify(S source);

    public Map<N, Collection<V>> classify(Collection<? extends S> sources) {
        Map<N, Collection<V>> rtn = new HashMap<>();
        for (S s : sources) {
            NameValue<N, V> nv = classify(s);
            rtn.computeIfAbsent(nv.name, k -> new ArrayList<>()).add(nv.value);
        }
        return rtn;
    }
}
