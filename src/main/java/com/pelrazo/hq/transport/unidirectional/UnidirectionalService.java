package com.pelrazo.hq.transport.unidirectional;

/** The server end of the unidirectional agent transport. */
public interface UnidirectionalService {

    void start();
}
