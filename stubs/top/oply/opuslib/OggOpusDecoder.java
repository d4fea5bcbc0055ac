/*
 * Part of the stand-in for OpusLib (top.oply.opuslib, not served by any registry here): reads the Ogg pages of an
 * Ogg Opus voice note and decodes its Opus packets with Concentus, a pure-Java Opus decoder.
 */
package top.oply.opuslib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.github.jaredmdobson.OpusDecoder;
import io.github.jaredmdobson.OpusException;

public class OggOpusDecoder {
    /** Ogg Opus always counts granule positions at 48 kHz. */
    static final int GRANULE_RATE = 48000;

    private final List<byte[]> packets = new ArrayList<>();
    private int channels;
    private int preSkip;
    private long lastGranule;

    public OggOpusDecoder(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            readPages(in);
        }
        if (packets.isEmpty() || !startsWith(packets.get(0), "OpusHead")) {
            throw new IOException("not an Ogg Opus file: " + file);
        }
        byte[] head = packets.get(0);
        channels = head[9] & 0xff;
        preSkip = (head[10] & 0xff) | (head[11] & 0xff) << 8;
    }

    private void readPages(DataInputStream in) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] header = new byte[27];
        while (true) {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return;
            }
            if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
                throw new IOException("bad Ogg page");
            }
            long granule = ByteBuffer.wrap(header, 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            if (granule > 0) lastGranule = granule;
            int segments = header[26] & 0xff;
            byte[] table = new byte[segments];
            in.readFully(table);
            for (byte size : table) {
                byte[] data = new byte[size & 0xff];
                in.readFully(data);
                packet.write(data);
                if ((size & 0xff) < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
        }
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data.length < magic.length()) return false;
        for (int i = 0; i < magic.length(); i++) {
            if (data[i] != magic.charAt(i)) return false;
        }
        return true;
    }

    /** Length of the note in milliseconds. */
    public long getDurationMs() {
        return Math.max(0, lastGranule - preSkip) * 1000 / GRANULE_RATE;
    }

    /**
     * Decodes the note to 16-bit mono PCM at the given rate (at most 48000 Hz). The packets are decoded at 48 kHz
     * (Concentus answers silence for some packets at lower rates) and averaged down to the rate asked.
     */
    public short[] decode(int sampleRate) throws IOException {
        try {
            OpusDecoder decoder = new OpusDecoder(GRANULE_RATE, channels);
            int maxFrame = GRANULE_RATE * 120 / 1000;
            short[] frame = new short[maxFrame * channels];
            short[] pcm = new short[maxFrame * 8];
            int length = 0;
            int skip = preSkip;
            for (int i = 2; i < packets.size(); i++) {
                byte[] packet = packets.get(i);
                int samples = decoder.decode(packet, 0, packet.length, frame, 0, maxFrame, false);
                for (int s = 0; s < samples; s++) {
                    if (skip > 0) {
                        skip--;
                        continue;
                    }
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += frame[s * channels + c];
                    if (length == pcm.length) pcm = Arrays.copyOf(pcm, pcm.length * 2);
                    pcm[length++] = (short) (sum / channels);
                }
            }
            short[] out = new short[(int) ((long) length * sampleRate / GRANULE_RATE)];
            for (int j = 0; j < out.length; j++) {
                int from = (int) ((long) j * GRANULE_RATE / sampleRate);
                int to = Math.max(from + 1, (int) ((long) (j + 1) * GRANULE_RATE / sampleRate));
                long sum = 0;
                for (int k = from; k < to; k++) sum += pcm[k];
                out[j] = (short) (sum / (to - from));
            }
            return out;
        } catch (OpusException e) {
            throw new IOException(e);
        }
    }

    /** Decodes the note into a 16-bit mono WAV file at the given rate. */
    public void decodeToWav(File wav, int sampleRate) throws IOException {
        short[] pcm = decode(sampleRate);
        try (OutputStream out = new FileOutputStream(wav)) {
            ByteBuffer buffer = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
            buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
            buffer.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
            buffer.put("data".getBytes()).putInt(pcm.length * 2);
            for (short sample : pcm) buffer.putShort(sample);
            out.write(buffer.array());
        }
    }
}
