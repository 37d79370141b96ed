/*
 * One figure in a SegmentInfo row: a service-type id and its value.
 */
package com.pelrazo.hq.rt.shared;

import java.io.Serializable;

/** One service-type figure within a SegmentInfo: the type id and its value. */
public class Segment implements Serializable {

    private Integer id;
    private double value;

    /**
     * Leaves id null and value 0.0 for the setters to fill.
     */
    public Segment() {
    }

    /**
     * Boxes the int id; toString then prints it as, for example, "3=1.5".
     */
    public Segment(int id, double value) {
        this.id = Integer.valueOf(id);
        this.value = value;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }

    public String toString() {
        return id + "=" + value;
    }
}
