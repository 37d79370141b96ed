// Stand-in for the host's ConfigResponseDAO; handed to the platform manager.
package org.hyperic.hq.appdef.server.session;

import org.springframework.stereotype.Repository;

@Repository
public class ConfigResponseDAO {
}
