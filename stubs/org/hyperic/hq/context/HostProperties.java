// Stand-in for the host's property beans: tweakProperties and securityProperties. Each key is a
// system property of the same name; the update-check URL points at this machine by default.
package org.hyperic.hq.context;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostProperties {

    @Bean
    public Properties tweakProperties() {
        Properties p = new Properties();
        p.setProperty("hq.updateNotify.url", System.getProperty("hq.updateNotify.url", "http://127.0.0.1:7080/hq-updates"));
        return p;
    }

    @Bean
    public Properties securityProperties() {
        Properties p = new Properties();
        p.setProperty("accept.unverified.certificates", System.getProperty("accept.unverified.certificates", "false"));
        return p;
    }
}
