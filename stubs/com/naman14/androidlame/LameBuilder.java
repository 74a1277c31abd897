// Stand-in for AndroidLame's LameBuilder (naman14, native and not served here); see AndroidLame.
package com.naman14.androidlame;

/**
 * The encoder's settings: input sample rate, output channels, bit rate (kbit/s) and sample rate.
 */
public class LameBuilder {
    int inSampleRate;
    int outChannels;
    int outBitrate;
    int outSampleRate;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
