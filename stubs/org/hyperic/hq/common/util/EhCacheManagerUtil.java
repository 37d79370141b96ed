// Stand-in for the host's EhCacheManagerUtil: the server's JCache manager and its caches.
package org.hyperic.hq.common.util;

import java.util.concurrent.TimeUnit;

import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

public final class EhCacheManagerUtil {

    private EhCacheManagerUtil() {
    }

    /**
     * The default provider's manager, holding "PermissionCache" (String to Boolean), whose entries
     * expire ten seconds after they were put.
     */
    public static synchronized CacheManager getCacheManager() {
        CacheManager cm = Caching.getCachingProvider().getCacheManager();
        if (cm.getCache("PermissionCache", String.class, Boolean.class) == null) {
            cm.createCache("PermissionCache",
                           new MutableConfiguration<String, Boolean>().setTypes(String.class, Boolean.class)
                               .setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, 10))));
        }
        return cm;
    }
}
