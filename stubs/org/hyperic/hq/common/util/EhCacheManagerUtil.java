// Stand-in for the host's EhCacheManagerUtil: the server's JCache manager and its caches.
package org.hyperic.hq.common.util;

import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

public final class EhCacheManagerUtil {

    private EhCacheManagerUtil() {
    }

    /** The default provider's manager, holding "PermissionCache" (String to Boolean). */
    public static synchronized CacheManager getCacheManager() {
        CacheManager cm = Caching.getCachingProvider().getCacheManager();
        if (cm.getCache("PermissionCache", String.class, Boolean.class) == null) {
            cm.createCache("PermissionCache",
                           new MutableConfiguration<String, Boolean>().setTypes(String.class, Boolean.class));
        }
        return cm;
    }
}
