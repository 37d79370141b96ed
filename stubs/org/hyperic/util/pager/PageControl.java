// Stand-in for the host's PageControl: which page of a list, its size and its sort.
package org.hyperic.util.pager;

import java.io.Serializable;

public class PageControl implements Serializable {

    public static final int SORT_UNSORTED = 0;
    public static final int SORT_ASC = 1;
    public static final int SORT_DESC = 2;

    /** The first page, of unlimited size: the whole list. */
    public static final PageControl PAGE_ALL = new PageControl(0, -1);

    private int pagenum;
    private int pagesize;
    private int sortorder;
    private int sortattribute;

    public PageControl() {
        this(0, -1);
    }

    public PageControl(int pagenum, int pagesize) {
        this(pagenum, pagesize, SORT_ASC, 0);
    }

    public PageControl(int pagenum, int pagesize, int sortorder, int sortattribute) {
        this.pagenum = pagenum;
        this.pagesize = pagesize;
        this.sortorder = sortorder;
        this.sortattribute = sortattribute;
    }

    /** A copy of pc (all of the list when null) whose unset sort attribute becomes the default. */
    public static PageControl initDefaults(PageControl pc, int defaultSortAttr) {
        if (pc == null) {
            return new PageControl(0, -1, SORT_ASC, defaultSortAttr);
        }
        return new PageControl(pc.pagenum, pc.pagesize, pc.sortorder,
                               pc.sortattribute == 0 ? defaultSortAttr : pc.sortattribute);
    }

    public int getPagenum() { return pagenum; }
    public void setPagenum(int pagenum) { this.pagenum = pagenum; }
    public int getPagesize() { return pagesize; }
    public void setPagesize(int pagesize) { this.pagesize = pagesize; }
    public int getSortorder() { return sortorder; }
    public void setSortorder(int sortorder) { this.sortorder = sortorder; }
    public int getSortattribute() { return sortattribute; }
    public void setSortattribute(int sortattribute) { this.sortattribute = sortattribute; }
    public boolean isAscending() { return sortorder == SORT_ASC; }
    public boolean isDescending() { return sortorder == SORT_DESC; }

    public String toString() {
        return "PageControl[page=" + pagenum + ", size=" + pagesize + ", order=" + sortorder
               + ", attr=" + sortattribute + "]";
    }
}
