// Stand-in for the host's PolicyStatus entity (EAM_POLICY_STATUS): how a policy stands on one resource.
package org.hyperic.hq.management.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.authz.server.session.Resource;

@Entity
@Table(name = "EAM_POLICY_STATUS")
public class PolicyStatus {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "POLICY_ID")
    private ManagementPolicy policy;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource policyGroupMember;

    @Column(name = "CONFIG_STATUS")
    private int configStatus;

    @Column(name = "CONFIG_STATUS_BUF", length = 4000)
    private String configStatusBuf;

    @Column(name = "CTIME")
    private long created;

    @Column(name = "MTIME")
    private long modified;

    public Integer getId() { return id; }
    public ManagementPolicy getPolicy() { return policy; }
    public void setPolicy(ManagementPolicy policy) { this.policy = policy; }
    public Resource getPolicyGroupMember() { return policyGroupMember; }
    public void setPolicyGroupMember(Resource policyGroupMember) { this.policyGroupMember = policyGroupMember; }
    public int getConfigStatus() { return configStatus; }
    public void setConfigStatus(int configStatus) { this.configStatus = configStatus; }
    public String getConfigStatusBuf() { return configStatusBuf; }
    public void setConfigStatusBuf(String configStatusBuf) { this.configStatusBuf = configStatusBuf; }
    public long getCreated() { return created; }
    public void setCreated(long created) { this.created = created; }
    public long getModified() { return modified; }
    public void setModified(long modified) { this.modified = modified; }
}
