// Stand-in for the host's NoActionIntegerTransformer: keeps each id as it is.
package org.hyperic.util;

public class NoActionIntegerTransformer extends IntegerTransformer<Integer> {

    public Integer transform(Integer id) {
        return id;
    }
}
