/*
 * Batches dynamic group recalculation: addOwners collects owner ids in a set guarded by this
 * object's monitor and schedules one run DELAY_MILLIS later, and that run drains the set, loads
 * the owners in a new transaction and hands them to the DynamicGroupManager bean.
 */
package com.pelrazo.hq.management.server.session;

import com.pelrazo.hq.management.shared.DynamicGroupManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.context.Bootstrap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Gathers the owners whose dynamic groups must be recalculated (after resources were created)
 * and recalculates them together a short while later, so a burst of new resources costs one
 * recalculation.
 */
@Component
public class TimedDynamicGroupRecalculator {

    /** How long owners are gathered before their groups are recalculated. */
    static final long DELAY_MILLIS = 1000;

    private final Log log = LogFactory.getLog(TimedDynamicGroupRecalculator.class);

    /**
     * A set, so an owner added by several calls before the run is recalculated once; read and
     * written only while holding this object's monitor.
     */
    private final Set<Integer> pendingOwnerIds = new HashSet<Integer>();
    /**
     * True from scheduling until the run takes the pending ids, so at most one run is queued at a
     * time.
     */
    private boolean scheduled;

    @Autowired
    @Qualifier("scheduler")
    private TaskScheduler scheduler;
    @Autowired
    private PlatformTransactionManager transactionManager;
    @Autowired
    private AuthzSubjectManager authzSubjectManager;

    /**
     * Owners [5, 7] at 0 ms and [7, 9] at 300 ms give one run near 1000 ms for {5, 7, 9}.
     */
    public synchronized void addOwners(List<Integer> ownerIds) {
        pendingOwnerIds.addAll(ownerIds);
        if (!scheduled) {
            scheduled = true;
            scheduler.schedule(this::recalculate, Instant.now().plusMillis(DELAY_MILLIS));
        }
    }

    private void recalculate() {
        final List<Integer> ownerIds;
        synchronized (this) {
            ownerIds = new ArrayList<Integer>(pendingOwnerIds);
            pendingOwnerIds.clear();
            // Reset together with the copy, so owners added while this run works schedule a new
            // run instead of being lost; the work below runs outside the lock and does not block
            // addOwners.
            scheduled = false;
        }
        try {
            new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
                Collection<AuthzSubject> owners = new ArrayList<AuthzSubject>();
                for (Integer id : ownerIds) {
                    AuthzSubject owner = authzSubjectManager.getSubjectById(id);
                    if (owner != null) {
                        owners.add(owner);
                    }
                }
                try {
                    Bootstrap.getBean(DynamicGroupManager.class).recalculateDynamicGroups(owners);
                } catch (Exception e) {
                    // Wrapping the checked exceptions in a RuntimeException makes the transaction
                    // template roll back.
                    throw new IllegalStateException(e);
                }
            });
        } catch (RuntimeException e) {
            // The failed owner ids are only logged, not put back into the pending set.
            log.error("Recalculating the dynamic groups of owners " + ownerIds + " failed", e);
        }
    }
}
