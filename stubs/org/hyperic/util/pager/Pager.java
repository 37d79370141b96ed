// Stand-in for the host's Pager: cuts one page out of a collection.
package org.hyperic.util.pager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Pager {

    private final String name;

    private Pager(String name) {
        this.name = name;
    }

    public static Pager getPager(String name) throws InstantiationException {
        if (name == null) {
            throw new InstantiationException("No pager name given");
        }
        return new Pager(name);
    }

    /** Page pagenum (from 0) of pagesize items; a pagesize below 1 gives all of them. */
    public <T> PageList<T> seek(Collection<T> source, int pagenum, int pagesize) {
        List<T> all = new ArrayList<>(source);
        if (pagesize < 1) {
            return new PageList<>(all, all.size());
        }
        int from = Math.min(all.size(), Math.max(0, pagenum) * pagesize);
        int to = Math.min(all.size(), from + pagesize);
        return new PageList<>(all.subList(from, to), all.size());
    }

    public <T> PageList<T> seek(Collection<T> source, PageControl pc) {
        return seek(source, pc.getPagenum(), pc.getPagesize());
    }

    public String toString() {
        return "Pager[" + name + "]";
    }
}
