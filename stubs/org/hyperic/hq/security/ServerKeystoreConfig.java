// Stand-in for the host's ServerKeystoreConfig: the server's own keystore settings.
package org.hyperic.hq.security;

import org.hyperic.util.security.KeystoreConfig;
import org.springframework.stereotype.Component;

@Component
public class ServerKeystoreConfig extends KeystoreConfig {
}
