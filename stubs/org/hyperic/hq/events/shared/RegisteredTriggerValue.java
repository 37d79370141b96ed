// Stand-in for the host's RegisteredTriggerValue: a registered trigger and its encoded config.
package org.hyperic.hq.events.shared;

public class RegisteredTriggerValue {

    private Integer id;
    private byte[] config;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public byte[] getConfig() { return config; }
    public void setConfig(byte[] config) { this.config = config; }
}
