// Stand-in for the Opus JNI wrapper (com.score.rahasak.utils), which no registry serves: hands on
// to the pure-Java Opus codec Concentus (io.github.jaredmdobson:concentus).
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {

    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    public void init(int sampleRate, int channels) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // writes 16-bit little-endian PCM; returns the number of samples per channel written to pcm, or
    // -1 for a packet it can't decode
    public int decode(byte[] encoded, int length, byte[] pcm, int frameSize) {
        try {
            return decoder.decode(encoded, 0, length, pcm, 0, frameSize, false);
        } catch (OpusException e) {
            return -1;
        }
    }
}
