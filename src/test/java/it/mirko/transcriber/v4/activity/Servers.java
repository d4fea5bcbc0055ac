package it.mirko.transcriber.v4.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import it.mirko.transcriber.R;
import prefs.DeviceInfo;
import server.StandInServer;
import top.oply.opuslib.OggOpusDecoder;

/**
 * The servers of the share tests on 127.0.0.1 (the speech stand-in and apertium-apy), started once, and a spoken
 * Ogg Opus voice note as WhatsApp shares it.
 */
public class Servers {
    /**
     * Set last, so a non-null note means a start that got all the way through.
     */
    static File note;
    static String heard;
    static StandInServer speech;
    public static int speechPort;
    static int apertiumPort;
    private static Process apertium;

    /**
     * Synchronized with the note check, so the servers start once per JVM for every test class.
     */
    public static synchronized void start(Context context) throws Exception {
        if (note != null) return;
        File dir = Files.createTempDirectory("share").toFile();
        run(dir, "espeak-ng", "-v", "en-us+m3", "-s", "150", "-w", "t.wav", "hello world this is a test");
        run(dir, "sox", "t.wav", "-r", "16000", "-c", "1", "t16.wav");
        run(dir, "opusenc", "--quiet", "t16.wav", "note.opus");
        // what pocketsphinx hears in the audio the app sends
        File wav = new File(dir, "sent.wav");
        new OggOpusDecoder(new File(dir, "note.opus")).decodeToWav(wav, 16000);
        // pocketsphinx_continuous prints its transcript on stdout; logs and stderr are discarded
        // so only the words are read.
        Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        heard = new String(p.getInputStream().readAllBytes()).trim();
        // Port 0 binds any free port; the one bound is returned.
        speechPort = startSpeech(context, 0);
        // Chosen here because apertium-apy takes its port as an argument.
        apertiumPort = freePort();
        apertium = new ProcessBuilder("apertium-apy", "-p", String.valueOf(apertiumPort), "/usr/share/apertium/modes")
                .redirectErrorStream(true).redirectOutput(new File(dir, "apy.log")).start();
        // apertium-apy stays up for the whole run and is killed only at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> apertium.destroy()));
        // Polls up to 120 × 0.5 s = 60 s while /listPairs gives no answer.
        for (int i = 0; i < 120 && get("/listPairs") == null; i++) Thread.sleep(500);
        note = new File(dir, "note.opus");
    }

    // the stand-in accepts the tokens the app is configured with
    static int startSpeech(Context context, int port) throws Exception {
        Map<String, String> tokens = new HashMap<>();
        String[] codes = context.getResources().getStringArray(R.array.wit_languages);
        // Keyed by the decoded token, with the language code as value; if two codes share a token,
        // the last code wins.
        for (String code : codes) tokens.put(DeviceInfo.decodeToken(new DeviceInfo(context).getSpeechToken(code)), code);
        speech = new StandInServer(tokens);
        return speech.start(port);
    }

    public static void pointApp(Context context) {
        DeviceInfo settings = new DeviceInfo(context);
        settings.setSpeechServer("http://127.0.0.1:" + speechPort);
        settings.setTranslationServer("http://127.0.0.1:" + apertiumPort);
    }

    // the phone as a WhatsApp share reaches it: servers up, Play Store installed, audio permission granted
    static Intent share(Application app) throws Exception {
        start(app);
        pointApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // No component is set, so callers call setClass on a copy.
        return new Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(note));
    }

    static String translate(String text, String pair) throws Exception {
        // Both parts are URL-encoded; a pair looks like "en|es".
        String body = get("/translate?langpair=" + URLEncoder.encode(pair, "UTF-8") + "&q=" + URLEncoder.encode(text, "UTF-8"));
        return new JSONObject(body).getJSONObject("responseData").getString("translatedText");
    }

    /**
     * Any failure, refused connection or HTTP error alike, returns null, which the start loop
     * reads as not up yet.
     */
    private static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + apertiumPort + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    static int freePort() throws Exception {
        // The socket is closed on return, leaving the port free for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void run(File dir, String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    // lets the main thread run (its clock goes 5 times faster than the servers') until the condition holds
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is real time, checked after the condition, so a condition that already
        // holds returns at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
