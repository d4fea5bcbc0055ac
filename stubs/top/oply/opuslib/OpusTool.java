/*
 * Part of the stand-in for OpusLib (top.oply.opuslib, not served by any registry here): OpusLib's OpusTool, which
 * opens an Ogg Opus file and tells its length, here on OggOpusDecoder (Concentus) instead of the native library.
 */
package top.oply.opuslib;

import java.io.File;
import java.io.IOException;

public class OpusTool {
    private OggOpusDecoder decoder;

    public String nativeGetString() {
        return "OpusTool (Concentus)";
    }

    /** 1 when the file is an Ogg Opus file that can be read, 0 otherwise. */
    public int openOpusFile(String path) {
        try {
            decoder = new OggOpusDecoder(new File(path));
            return 1;
        } catch (IOException e) {
            decoder = null;
            return 0;
        }
    }

    /** Length of the opened file in milliseconds. */
    public long getTotalDuration() {
        return decoder == null ? 0 : decoder.getDurationMs();
    }

    public void closeOpusFile() {
        decoder = null;
    }
}
