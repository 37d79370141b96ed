// Stand-in for the host's PageList: one page of a list, with the size of the whole list.
package org.hyperic.util.pager;

import java.util.ArrayList;
import java.util.Collection;

public class PageList<T> extends ArrayList<T> {

    private int totalSize;

    public PageList() {
    }

    public PageList(Collection<T> page, int totalSize) {
        super(page);
        this.totalSize = totalSize;
    }

    public int getTotalSize() { return totalSize; }
    public void setTotalSize(int totalSize) { this.totalSize = totalSize; }
}
