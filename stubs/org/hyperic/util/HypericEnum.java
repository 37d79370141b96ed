// Stand-in for the host's HypericEnum: a coded, localized constant registered under a class.
package org.hyperic.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class HypericEnum {

    private static final Map<Class<?>, List<HypericEnum>> ENUMS = new HashMap<>();

    private final int code;
    private final String description;
    private final String localeProp;
    private final ResourceBundle bundle;

    protected HypericEnum(Class<?> type, int code, String description, String localeProp,
                          ResourceBundle bundle) {
        this.code = code;
        this.description = description;
        this.localeProp = localeProp;
        this.bundle = bundle;
        synchronized (ENUMS) {
            ENUMS.computeIfAbsent(type, k -> new ArrayList<>()).add(this);
        }
    }

    public int getCode() { return code; }
    public String getDescription() { return description; }

    /** The localized name: the bundle's text for the locale property. */
    public String getValue() {
        return bundle.getString(localeProp);
    }

    public static List getAll(Class<?> type) {
        synchronized (ENUMS) {
            return new ArrayList<>(ENUMS.getOrDefault(type, new ArrayList<>()));
        }
    }

    public static HypericEnum findByCode(Class<?> type, int code) {
        for (Object e : getAll(type)) {
            if (((HypericEnum) e).code == code) {
                return (HypericEnum) e;
            }
        }
        return null;
    }

    public String toString() {
        return getValue();
    }
}
