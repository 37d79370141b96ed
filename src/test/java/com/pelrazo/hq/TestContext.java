package com.pelrazo.hq;

import java.util.function.BooleanSupplier;

import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.context.Bootstrap;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Starts the server context the way Bootstrap.main does, once for all tests. */
public final class TestContext {

    private TestContext() {
    }

    public static ApplicationContext start() {
        return Bootstrap.start();
    }

    /** Runs the work in a committed transaction, as the host's request handling would. */
    public static <T> T inTransaction(java.util.function.Supplier<T> work) {
        TransactionTemplate tx = new TransactionTemplate(Bootstrap.getBean(PlatformTransactionManager.class));
        return tx.execute(status -> work.get());
    }

    /** Signs the subject in through the host's session stand-in and gives its session id. */
    public static int login(AuthzSubject subject) {
        return SessionManager.getInstance().put(subject);
    }

    /** Waits up to ten seconds for what the zevent thread does after commit. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
