package com.pelrazo.hq.rt.agent;

/** The version of the agent's response-time command set. */
public class RtCommandsAPI {

    private static final int VERSION = 1;

    public int getVersion() {
        return VERSION;
    }
}
