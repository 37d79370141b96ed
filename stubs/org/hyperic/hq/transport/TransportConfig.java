// Stand-in for the host's transport wiring: the JBoss Remoting connector of the unidirectional transport and
// the security settings the agent clients read.
package org.hyperic.hq.transport;

import java.util.Properties;

import org.jboss.remoting.transport.Connector;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TransportConfig {

    @Bean(destroyMethod = "stop")
    public Connector connector() {
        return new Connector();
    }

    @Bean
    public Properties securityProperties() {
        Properties props = new Properties();
        props.setProperty("accept.unverified.certificates", "false");
        return props;
    }
}
