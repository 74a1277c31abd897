// Stand-in for AndroidLame (naman14, a native LAME binding, not served here): encodes 16-bit PCM
// to MP3 with jump3r, the pure-Java LAME port.
package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.Collections;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * An MP3 encoder with the builder's settings. An MP3 holds one or two channels: any channel count
 * but 1 encodes two.
 */
public class AndroidLame {
    private final LameEncoder encoder;
    private final int channels;

    public AndroidLame(LameBuilder builder) {
        channels = builder.outChannels == 1 ? 1 : 2;
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, builder.outSampleRate,
                AudioSystem.NOT_SPECIFIED, channels, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                false, Collections.<String, Object>singletonMap(LameEncoder.P_BITRATE, builder.outBitrate));
        encoder = new LameEncoder(source, target);
    }

    /**
     * Encodes {@code samples} samples of each channel (only the left one for mono) into mp3buf and
     * returns the number of MP3 bytes written there.
     */
    public int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int j = 0;
        for (int i = 0; i < samples; i++) {
            pcm[j++] = (byte) bufferLeft[i];
            pcm[j++] = (byte) (bufferLeft[i] >> 8);
            if (channels == 2) {
                pcm[j++] = (byte) bufferRight[i];
                pcm[j++] = (byte) (bufferRight[i] >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /**
     * Writes the encoder's remaining frames into mp3buf and returns their byte count.
     */
    public int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public void close() {
        encoder.close();
    }
}
