// Stand-in for the host's KeystoreConfig: where a keystore is and how to open it.
package org.hyperic.util.security;

public class KeystoreConfig {

    private String filePath;
    private String filePassword;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFilePassword() { return filePassword; }
    public void setFilePassword(String filePassword) { this.filePassword = filePassword; }
}
