/*
 * Holds one PCM recording and its format, all set once in the constructor, and turns it into WAV
 * bytes. toWavFile derives block alignment and byte rate from the stored fields and writes a
 * 44-byte header followed by the samples.
 */
package com.lanviza.modules.audio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Recorded PCM audio with the parameters it was recorded with.
 */
public class AudioSample {

    private final long timestamp;
    private final byte[] pcm;
    private final int channels;
    private final int source;
    private final int bitsPerSample;
    private final int sampleRate;

    /**
     * @param pcm little-endian PCM samples, channels interleaved
     * @param source the MediaRecorder.AudioSource it was recorded from
     */
    public AudioSample(long timestamp, byte[] pcm, int channels, int source, int bitsPerSample, int sampleRate) {
        // The pcm array is kept as passed, so later changes to it show up in toWavFile.
        this.timestamp = timestamp;
        this.pcm = pcm;
        this.channels = channels;
        this.source = source;
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getChannels() {
        return channels;
    }

    public int getSource() {
        return source;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The samples as a RIFF/WAVE file: a 44-byte header describing the PCM format, then the
     * samples.
     */
    public byte[] toWavFile() throws IOException {
        // Bytes per frame: 2 channels of 16 bits give 4, and at 44100 Hz the byte rate written
        // below is 176400.
        int blockAlign = channels * bitsPerSample / 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + pcm.length);
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes numbers big-endian, so each one is byte-reversed to get the
        // little-endian order that WAV uses; writeBytes keeps the low byte of each char, which
        // suits these ASCII tags.
        out.writeBytes("RIFF");
        // The RIFF size counts everything after this field, 36 header bytes plus the data, so 1000
        // PCM bytes give 1036.
        out.writeInt(Integer.reverseBytes(36 + pcm.length));
        out.writeBytes("WAVEfmt ");
        // 16 is the size of the fmt chunk for plain PCM, and the format code 1 that follows marks
        // uncompressed PCM.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sampleRate));
        out.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
        out.writeShort(Short.reverseBytes((short) blockAlign));
        out.writeShort(Short.reverseBytes((short) bitsPerSample));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(pcm.length));
        out.write(pcm);
        out.close();
        return bytes.toByteArray();
    }
}
