// Stand-in for the host's ConfigResponse: a set of config option values by name.
package org.hyperic.util.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigResponse {

    private final Map<String, String> config;

    public ConfigResponse() {
        this.config = new HashMap<>();
    }

    public ConfigResponse(Map<String, String> config) {
        this.config = new HashMap<>(config);
    }

    public Map<String, String> getConfig() { return config; }
    public Set<String> getKeys() { return config.keySet(); }
    public String getValue(String key) { return config.get(key); }
    public void setValue(String key, String value) { config.put(key, value); }

    /** Copies the other's values in; an existing value is replaced only when overWrite is set. */
    public void merge(ConfigResponse other, boolean overWrite) {
        for (Map.Entry<String, String> e : other.config.entrySet()) {
            if (overWrite || !config.containsKey(e.getKey())) {
                config.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The values as Properties text; decode reads them back. */
    public byte[] encode() throws EncodingException {
        java.util.Properties props = new java.util.Properties();
        props.putAll(config);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            props.store(out, null);
        } catch (java.io.IOException e) {
            throw new EncodingException(e.toString());
        }
        return out.toByteArray();
    }

    public static ConfigResponse decode(byte[] data) throws EncodingException {
        java.util.Properties props = new java.util.Properties();
        try {
            props.load(new java.io.ByteArrayInputStream(data));
        } catch (java.io.IOException | RuntimeException e) {
            throw new EncodingException(e.toString());
        }
        ConfigResponse resp = new ConfigResponse();
        props.stringPropertyNames().forEach(k -> resp.config.put(k, props.getProperty(k)));
        return resp;
    }

    public String toString() { return config.toString(); }
}
