package it.mirko.transcriber.audio.chunks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

/**
 * Splits a 16-bit mono WAV file into raw PCM chunks of at most N milliseconds, in a folder named after the file.
 */
public class AudioChunker {
    private final File wav;
    private final int chunkMs;
    private int sampleRate;

    public AudioChunker(File wav, int chunkMs) {
        this.wav = wav;
        this.chunkMs = chunkMs;
    }

    /**
     * @return the chunks in order, or null when the file is no WAV file
     */
    public List<File> split() {
        try {
            ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The 12-byte header with both ids, read little-endian, is required. Any other file is
            // not WAV.
            if (data.limit() < 12 || data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) {
                return null;
            }
            int offset = 12;
            int start = -1;
            int length = 0;
            // The chunks after the header are walked one by one. Each has an 8-byte id and size,
            // followed by its data.
            while (offset + 8 <= data.limit()) {
                int id = data.getInt(offset);
                int size = data.getInt(offset + 4);
                // The sample rate sits 4 bytes into the format chunk's data, after the format tag
                // and the channel count.
                if (id == 0x20746d66 && offset + 16 <= data.limit()) {
                    sampleRate = data.getInt(offset + 12);
                } else if (id == 0x61746164) {
                    start = offset + 8;
                    // A data size larger than the file is cut to the bytes actually present.
                    length = Math.min(size, data.limit() - start);
                    break;
                }
                // Chunk data is padded to even length, so an odd size skips one extra byte.
                offset += 8 + size + (size & 1);
            }
            // null when there is no data chunk, or when no format chunk came before it.
            if (start < 0 || sampleRate <= 0) {
                return null;
            }
            String name = wav.getName().replace(".wav", "");
            File folder = new File(wav.getParentFile(), name);
            folder.mkdirs();
            // Bytes per chunk for 16-bit mono: 16000 Hz and 30000 ms give 480000 samples, or
            // 960000 bytes. The long product avoids int overflow.
            int chunkBytes = (int) ((long) sampleRate * chunkMs / 1000) * 2;
            List<File> chunks = new ArrayList<>();
            for (int from = 0; from < length; from += chunkBytes) {
                // Named 0000, 0001 and so on, so that name order is play order.
                File chunk = new File(folder, String.format("%04d.raw", chunks.size()));
                try (OutputStream out = new FileOutputStream(chunk)) {
                    // The last chunk holds the remainder and may be shorter.
                    out.write(data.array(), start + from, Math.min(chunkBytes, length - from));
                }
                chunks.add(chunk);
            }
            return chunks;
        } catch (IOException e) {
            AppLogger.log(getClass(), "split failed: " + e);
            return null;
        }
    }

    /** The sample rate of the split file, known after split(). */
    public int getSampleRate() {
        return sampleRate;
    }
}
