/*
 * Abstract audio producer that receives a source ID and a sink, and reports its ID.
 */
package com.pelsavia.FnPS;

public abstract class AudioSource {
    abstract public void initializeSink(int source_id, AudioSink sink);

    abstract public int getSourceID();
}
