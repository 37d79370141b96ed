// Stand-in for the host's Transformer: maps each element of a collection.
package org.hyperic.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Transformer<S, T> {

    public abstract T transform(S source);

    public List<T> transform(Collection<? extends S> sources) {
        List<T> rtn = new ArrayList<>(sources.size());
        for (S s : sources) {
            rtn.add(transform(s));
        }
        return rtn;
    }

    public Set<T> transformToSet(Collection<? extends S> sources) {
        Set<T> rtn = new HashSet<>();
        for (S s : sources) {
            rtn.add(transform(s));
        }
        return rtn;
    }
}
