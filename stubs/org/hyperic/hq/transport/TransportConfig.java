// Stand-in for the host's transport wiring: the JBoss Remoting connector of the unidirectional transport.
package org.hyperic.hq.transport;

import org.jboss.remoting.transport.Connector;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TransportConfig {

    @Bean(destroyMethod = "stop")
    public Connector connector() {
        return new Connector();
    }
}
