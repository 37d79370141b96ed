// Stand-in for the host's Server entity (EAM_SERVER): a server of some type on a platform.
package org.hyperic.hq.appdef.server.session;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.appdef.shared.AppdefEntityConstants;
import org.hyperic.hq.appdef.shared.AppdefEntityID;

@Entity
@Table(name = "EAM_SERVER")
public class Server {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "NAME")
    private String name;

    @ManyToOne
    @JoinColumn(name = "PLATFORM_ID")
    private Platform platform;

    @ManyToOne
    @JoinColumn(name = "SERVER_TYPE_ID")
    private ServerType serverType;

    public Server() {
    }

    public Server(String name, Platform platform, ServerType serverType) {
        this.name = name;
        this.platform = platform;
        this.serverType = serverType;
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public Platform getPlatform() { return platform; }
    public ServerType getServerType() { return serverType; }

    public AppdefEntityID getEntityId() {
        return new AppdefEntityID(AppdefEntityConstants.APPDEF_TYPE_SERVER, id);
    }

    public String toString() {
        return "Server[" + id + ", " + name + "]";
    }
}
