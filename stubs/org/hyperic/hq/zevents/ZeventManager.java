// Stand-in for the host's zevent manager: hands buffered listeners their events in batches, on
// its own thread, once the enqueuing transaction has committed.
package org.hyperic.hq.zevents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ZeventManager implements ZeventEnqueuer {

    private static final Log log = LogFactory.getLog(ZeventManager.class);
    private static final ZeventManager INSTANCE = new ZeventManager();

    private final Map<Class<? extends Zevent>, List<ZeventListener<? extends Zevent>>> listeners =
        Collections.synchronizedMap(new LinkedHashMap<>());
    private final LinkedBlockingQueue<Zevent> queue = new LinkedBlockingQueue<>();

    public static ZeventManager getInstance() {
        return INSTANCE;
    }

    private ZeventManager() {
        Thread dispatcher = new Thread(this::dispatch, "zevent-dispatcher");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    public void addBufferedListener(Class<? extends Zevent> eventClass, ZeventListener<? extends Zevent> listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void addBufferedListener(Set<Class<? extends Zevent>> eventClasses, ZeventListener<? extends Zevent> listener) {
        for (Class<? extends Zevent> eventClass : eventClasses) {
            addBufferedListener(eventClass, listener);
        }
    }

    public void enqueueEvent(Zevent event) {
        queue.add(event);
    }

    public void enqueueEventAfterCommit(final Zevent event) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            enqueueEvent(event);
            return;
        }
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() {
                enqueueEvent(event);
            }
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void dispatch() {
        while (true) {
            try {
                List<Zevent> batch = new ArrayList<>();
                batch.add(queue.take());
                Zevent next;
                while ((next = queue.poll(50, TimeUnit.MILLISECONDS)) != null) {
                    batch.add(next);
                }
                Map<ZeventListener, List<Zevent>> byListener = new LinkedHashMap<>();
                for (Zevent event : batch) {
                    List<ZeventListener<? extends Zevent>> registered = listeners.get(event.getClass());
                    if (registered == null) {
                        continue;
                    }
                    for (ZeventListener listener : registered) {
                        byListener.computeIfAbsent(listener, l -> new ArrayList<>()).add(event);
                    }
                }
                for (Map.Entry<ZeventListener, List<Zevent>> entry : byListener.entrySet()) {
                    try {
                        entry.getKey().processEvents(entry.getValue());
                    } catch (RuntimeException e) {
                        log.error("Listener " + entry.getKey() + " failed on " + entry.getValue(), e);
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
