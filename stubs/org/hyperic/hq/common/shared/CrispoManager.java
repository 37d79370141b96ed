// Stand-in for the host's CrispoManager: stores and deletes Crispos (EAM_CRISPO, EAM_CRISPO_OPT).
package org.hyperic.hq.common.shared;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hyperic.hq.common.server.session.Crispo;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CrispoManager {

    private final SessionFactory sessionFactory;

    public CrispoManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /** Saves the key/values as a new Crispo; with skipNulls, keys without a value are left out. */
    public Crispo createCrispo(Map<String, String> keyvals, boolean skipNulls) {
        Map<String, String> opts = new HashMap<>(keyvals);
        if (skipNulls) {
            opts.values().removeIf(v -> v == null);
        }
        Crispo c = new Crispo(opts);
        sessionFactory.getCurrentSession().save(c);
        return c;
    }

    public void deleteCrispo(Crispo c) {
        if (c != null) {
            sessionFactory.getCurrentSession().delete(c);
        }
    }
}
