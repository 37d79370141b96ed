// Stand-in for the host's ServerManager: servers (EAM_SERVER).
package org.hyperic.hq.appdef.shared;

import org.hyperic.hq.appdef.server.session.Server;
import org.hyperic.hq.appdef.server.session.ServerDAO;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ServerManager {

    private final ServerDAO serverDAO;

    public ServerManager(ServerDAO serverDAO) {
        this.serverDAO = serverDAO;
    }

    public Server findServerById(Integer id) {
        return serverDAO.get(id);
    }
}
