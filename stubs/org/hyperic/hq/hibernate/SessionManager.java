// Stand-in for the host's Hibernate SessionManager: runs work in a session of its own (a transaction).
package org.hyperic.hq.hibernate;

import org.hyperic.hq.context.Bootstrap;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public class SessionManager {

    public interface SessionRunner {
        void run() throws Exception;

        String getName();
    }

    private SessionManager() {
    }

    /** Runs the runner in a new transaction, so that it has a session; its exception is thrown on. */
    public static void runInSession(final SessionRunner runner) throws Exception {
        TransactionTemplate tx = new TransactionTemplate(Bootstrap.getBean(PlatformTransactionManager.class));
        tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        try {
            tx.executeWithoutResult(status -> {
                try {
                    runner.run();
                } catch (Exception e) {
                    throw new RunnerFailed(e);
                }
            });
        } catch (RunnerFailed e) {
            throw (Exception) e.getCause();
        }
    }

    private static class RunnerFailed extends RuntimeException {
        RunnerFailed(Exception cause) {
            super(cause);
        }
    }
}
