package com.lanviza.modules.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One recorded piece of PCM audio with its format.
 */
public class AudioSample {

    private final byte[] pcm;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    private final int source;
    private final long timestamp;

    /**
     * @param source    the recording source, e.g. a MediaRecorder.AudioSource value
     * @param timestamp when the sample was recorded
     */
    public AudioSample(byte[] pcm, int sampleRate, int channels, int bitsPerSample, int source, long timestamp) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.source = source;
        this.timestamp = timestamp;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The PCM data behind a 44-byte RIFF/WAVE header.
     */
    public byte[] toWavFile() throws IOException {
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVE".getBytes("US-ASCII"));
        wav.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels);
        wav.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample);
        wav.put("data".getBytes("US-ASCII")).putInt(pcm.length).put(pcm);
        return wav.array();
    }
}
