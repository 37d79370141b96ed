// Stand-in for the host's KeystoreConfig: where a keystore is and how to open it.
package org.hyperic.util.security;

public class KeystoreConfig {
}
