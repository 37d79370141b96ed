package com.pelrazo.hq.rt;

/** Names shared by the server and the agent's response-time plugin. */
public final class RtConstants {

    private RtConstants() {
    }

    /** Key of the agent's isEnabled answer ("true" or "false"). */
    public static final String EUENABLED = "rt.euEnabled";
}
