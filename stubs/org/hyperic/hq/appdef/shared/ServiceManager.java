// Stand-in for the host's ServiceManager: services (EAM_SERVICE).
package org.hyperic.hq.appdef.shared;

import java.util.List;

import org.hyperic.hq.appdef.server.session.Service;
import org.hyperic.hq.appdef.server.session.ServiceDAO;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.util.pager.PageList;
import org.springframework.transaction.annotation.Transactional;

@org.springframework.stereotype.Service
@Transactional
public class ServiceManager {

    private final ServiceDAO serviceDAO;

    public ServiceManager(ServiceDAO serviceDAO) {
        this.serviceDAO = serviceDAO;
    }

    /** The service, or null when there is none. */
    public Service getServiceById(Integer id) {
        return serviceDAO.get(id);
    }

    /** The values of the services with those ids, in the order of the ids; unknown ids are left out. */
    public List<ServiceValue> findServicesById(AuthzSubject subject, Integer[] ids) {
        List<ServiceValue> values = new PageList<ServiceValue>();
        for (Integer id : ids) {
            Service s = serviceDAO.get(id);
            if (s != null) {
                values.add(s.getServiceValue());
            }
        }
        return values;
    }
}
