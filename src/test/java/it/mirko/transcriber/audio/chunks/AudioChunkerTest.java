package it.mirko.transcriber.audio.chunks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import top.oply.opuslib.OggOpusDecoder;

public class AudioChunkerTest {

    /**
     * Writes a mono 16-bit PCM WAV with the usual 44-byte header. Sample i holds the value i (cut
     * to a short), so a sample's value tells where it came from.
     */
    private static File wav(int rate, int samples) throws Exception {
        File file = File.createTempFile("note", ".wav");
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is rate * 2 and block align is 2, because there is one channel of 2-byte
        // samples.
        b.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) i);
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void splitsIntoRawChunksOfAtMostTheGivenLength() throws Exception {
        File file = wav(16000, 40000);
        AudioChunker chunker = new AudioChunker(file, 1000);
        List<File> chunks = chunker.split();
        // 40000 samples at 16 kHz is 2.5 s. 1000 ms chunks hold 16000 samples (32000 bytes), so
        // there are two full chunks and one of 8000 samples (16000 bytes), with no header in any
        // chunk.
        assertEquals(3, chunks.size());
        assertEquals(32000, chunks.get(0).length());
        assertEquals(32000, chunks.get(1).length());
        assertEquals(16000, chunks.get(2).length());
        // raw PCM, in order: the second chunk starts with sample 16000
        ByteBuffer second = ByteBuffer.wrap(Files.readAllBytes(chunks.get(1).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals((short) 16000, second.getShort(0));
        assertEquals(16000, chunker.getSampleRate());
    }

    @Test
    public void anythingButWavIsRefused() throws Exception {
        File file = File.createTempFile("note", ".ogg");
        Files.write(file.toPath(), "OggS not a wav file at all".getBytes());
        assertNull(new AudioChunker(file, 1000).split());
    }

    // an empty file, and one cut off inside its header, are no WAV files either
    @Test
    public void emptyOrCutFileIsRefused() throws Exception {
        File empty = File.createTempFile("note", ".wav");
        assertNull(new AudioChunker(empty, 1000).split());
        File cut = wav(16000, 100);
        // Keeping only the first 24 bytes cuts the file inside the fmt chunk, before the sample
        // rate.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), 24));
        assertNull(new AudioChunker(cut, 1000).split());
    }

    // the Ogg reading: an opusenc note decodes to 16 kHz audio as long as the WAV it was made from
    @Test
    public void oggOpusNoteDecodesToTheLengthOfItsSource() throws Exception {
        File dir = Files.createTempDirectory("ogg").toFile();
        File source = wav(16000, 24000);
        // Needs opusenc on the PATH; a non-zero exit code fails the test here.
        assertEquals(0, new ProcessBuilder("opusenc", "--quiet", source.getPath(), "note.opus").directory(dir).start().waitFor());
        OggOpusDecoder decoder = new OggOpusDecoder(new File(dir, "note.opus"));
        // 24000 samples at 16 kHz is 1500 ms.
        assertEquals(1500, decoder.getDurationMs());
        File out = new File(dir, "out.wav");
        decoder.decodeToWav(out, 16000);
        // up to the last Opus frame (20 ms) more than the source
        assertEquals(24000, (out.length() - 44) / 2, 320);
    }
}
