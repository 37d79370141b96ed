package com.pelrazo.hq.authz.shared;

import javax.cache.Cache;
import javax.cache.CacheManager;

import org.hyperic.hq.common.util.EhCacheManagerUtil;
import org.springframework.stereotype.Repository;

@Repository
public class PermissionCache {
	
	/**
	 * Name of the cache looked up from the manager; it must match a configured cache with String
	 * keys and Boolean values.
	 */
	public static final String CACHENAME = "PermissionCache";
    private final Cache<String, Boolean> _cache;
    /**
     * Field initializers run before the constructor body, so cacheManager is already set when the
     * constructor uses it.
     */
    private CacheManager cacheManager = EhCacheManagerUtil.getCacheManager();

    /**
     * Creates this PermissionCache instance.
     */
    public PermissionCache() {
    	// The cache is fetched once and reused for every lookup and put.
    	_cache = cacheManager.getCache(CACHENAME, String.class, Boolean.class);
    }

    /**
     * Check the cache for existence of the given authorized permission
     * @param subjectId The ID of the AuthzSubject making the request.
     * @param instanceId The ID of the instance being performed the action against.
     * @param opId The operation being performed.
     * @return whether or not the subject is permitted this operation.
     */
    public boolean checkCachedPermission(Integer subjectId, Integer instanceId, Integer opId) {
        final PermissionLookupKey key = new PermissionLookupKey(subjectId, instanceId, opId);
        // Entries are keyed by the string form, so the cache never calls equals or hashCode on the
        // key object. Subject 1, instance 23, op 4 gives "1:23:4".
        final String keystr = key.toString();
        final Boolean el = (_cache.get(keystr));
        // A missing entry reads as false, so an uncached permission looks the same as a cached
        // denial.
        return ( el != null) ? el.booleanValue() : false;
    }

    /**
     * Put the given permission into the permission cache. 
     * @param subjectId The ID of the AuthzSubject making the request.
     * @param instanceId The ID of the instance being performed the action against.
     * @param opId The operation being performed.
     * @param authorized Whether or not this subject is permitted this operation.
     */
    public void put(Integer subjectId, Integer instanceId, Integer opId, boolean authorized) {
        final PermissionLookupKey key = new PermissionLookupKey(subjectId, instanceId, opId);
        final String keystr = key.toString();
        // A later put for the same three IDs replaces the earlier answer.
        _cache.put(keystr, authorized);
    }

    /**
     * An implementation of the LookupKey concept so we can put a multiple component key
     * in a map.
     */
    private static class PermissionLookupKey {
        private final Integer _subjectId;
        private final Integer _operationId;
        private final Integer _instanceId;

        public PermissionLookupKey(Integer subjectId, Integer instanceId, Integer operationId) {
            _subjectId = subjectId;
            _instanceId = instanceId;
            _operationId = operationId;
        }

        @Override
        public boolean equals(Object o) {
            // Object.equals only matches the same instance, so fields are compared when that
            // fails. A null field throws NullPointerException here and in hashCode.
            boolean ret = super.equals(o);
            if (!ret && o instanceof PermissionLookupKey) {
                /* We need to actually do the field comparisons */
                PermissionLookupKey key = (PermissionLookupKey) o;

                return ((_subjectId.equals(key._subjectId))
                        && (_instanceId.equals(key._instanceId))
                        && (_operationId.equals(key._operationId)));
            } else {
                return ret;
            }
        }

        @Override
        public int hashCode() {
            int result = 17;

            // Standard 17/37 combination. For (1, 2, 3): 17*37+1 = 630, 630*37+2 = 23312,
            // 23312*37+3 = 862547.
            result = 37 * result + _subjectId.hashCode();
            result = 37 * result + _instanceId.hashCode();
            result = 37 * result + _operationId.hashCode();

            return result;
        }

        @Override
        public String toString() {
            // Separators keep keys such as (1, 23, 4) and (12, 3, 4) distinct
            String result = "";
            // String concatenation turns a null ID into "null", so toString does not throw on
            // nulls, unlike equals and hashCode.
            result += _subjectId;
            result += ":" + _instanceId;
            result += ":" + _operationId;
            
            return result;
        }
    }
}
