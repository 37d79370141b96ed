// Stand-in for the host's AgentDAO: agents in EAM_AGENT.
package org.hyperic.hq.appdef.server.session;

import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.dao.HibernateDAO;
import org.springframework.stereotype.Repository;

@Repository
public class AgentDAO extends HibernateDAO<Agent> {

    public AgentDAO(SessionFactory sessionFactory) {
        super(Agent.class, sessionFactory);
    }
}
