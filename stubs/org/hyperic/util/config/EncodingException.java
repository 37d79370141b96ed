// Stand-in for the host's EncodingException.
package org.hyperic.util.config;

public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }
}
