// Stand-in for the host's Agent entity (EAM_AGENT): a monitoring agent and the platforms it serves.
package org.hyperic.hq.appdef;

import java.util.ArrayList;
import java.util.Collection;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import org.hyperic.hq.appdef.server.session.Platform;

@Entity
@Table(name = "EAM_AGENT")
public class Agent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "ADDRESS")
    private String address;

    @Column(name = "PORT")
    private Integer port;

    @Column(name = "AUTHTOKEN")
    private String authToken;

    @Column(name = "AGENTTOKEN", unique = true)
    private String agentToken;

    @Column(name = "NEW_TRANSPORT", nullable = false)
    private boolean newTransportAgent;

    @OneToMany(mappedBy = "agent")
    private Collection<Platform> platforms = new ArrayList<>();

    public Agent() {
    }

    public Agent(String address, Integer port, String authToken, String agentToken, boolean newTransportAgent) {
        this.address = address;
        this.port = port;
        this.authToken = authToken;
        this.agentToken = agentToken;
        this.newTransportAgent = newTransportAgent;
    }

    public Integer getId() { return id; }
    public String getAddress() { return address; }
    public Integer getPort() { return port; }
    public String getAuthToken() { return authToken; }
    public String getAgentToken() { return agentToken; }
    public boolean isNewTransportAgent() { return newTransportAgent; }
    public Collection<Platform> getPlatforms() { return platforms; }
}
