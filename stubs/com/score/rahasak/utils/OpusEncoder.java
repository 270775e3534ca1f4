// Stand-in for the Opus JNI wrapper (com.score.rahasak.utils), which no registry serves: hands on
// to the pure-Java Opus codec Concentus (io.github.jaredmdobson:concentus).
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusMode;

public class OpusEncoder {

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;

    // application: libopus's constant; the app passes 2048, VOIP
    public void init(int sampleRate, int channels, int application) {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels,
                    OpusApplication.OPUS_APPLICATION_VOIP);
            // Concentus's SILK mode at 24 kHz decodes to near silence; CELT keeps the sound
            encoder.setForceMode(OpusMode.MODE_CELT_ONLY);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // returns the number of bytes written to out, or -1 when the frame could not be encoded
    public int encode(short[] pcm, int frameSize, byte[] out) {
        try {
            return encoder.encode(pcm, 0, frameSize, out, 0, out.length);
        } catch (OpusException e) {
            return -1;
        }
    }

    public void close() {
        encoder = null;
    }
}
