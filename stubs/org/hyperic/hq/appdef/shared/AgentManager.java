// Stand-in for the host's AgentManager: agents (EAM_AGENT).
package org.hyperic.hq.appdef.shared;

import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.Agent;
import org.hyperic.hq.appdef.server.session.Platform;
import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.server.session.Service;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@org.springframework.stereotype.Service
@Transactional
public class AgentManager {

    @Autowired
    private SessionFactory sessionFactory;

    /** The agent of the platform the entity runs on. */
    public Agent getAgent(AppdefEntityID aid) throws AgentNotFoundException {
        org.hibernate.Session s = sessionFactory.getCurrentSession();
        Platform p = null;
        if (aid.isPlatform()) {
            p = s.get(Platform.class, aid.getId());
        } else if (aid.isServer()) {
            Server server = s.get(Server.class, aid.getId());
            p = server == null ? null : server.getPlatform();
        } else if (aid.isService()) {
            Service svc = s.get(Service.class, aid.getId());
            p = svc == null || svc.getServer() == null ? null : svc.getServer().getPlatform();
        }
        if (p == null || p.getAgent() == null) {
            throw new AgentNotFoundException("No agent for " + aid);
        }
        return p.getAgent();
    }

    public Agent getAgent(String agentToken) throws AgentNotFoundException {
        Agent agent = sessionFactory.getCurrentSession()
            .createQuery("from Agent where agentToken = :t", Agent.class).setParameter("t", agentToken).uniqueResult();
        if (agent == null) {
            throw new AgentNotFoundException("No agent with token " + agentToken);
        }
        return agent;
    }
}
