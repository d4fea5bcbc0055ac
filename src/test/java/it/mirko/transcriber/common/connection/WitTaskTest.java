package it.mirko.transcriber.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * How WitTask joins the answers of the chunks of a note, and the error markers it turns the server's errors into.
 */
@RunWith(RobolectricTestRunner.class)
public class WitTaskTest {
    /**
     * Answers are taken one per request, in request order; tokens records each request's
     * Authorization header in the same order.
     */
    private final Deque<String> answers = new ArrayDeque<>();
    private final List<String> tokens = new ArrayList<>();
    private HttpServer server;
    private String outcome;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    // a speech server that answers the given JSON objects, one per request, pretty-printed
    private String serve(String... bodies) throws Exception {
        answers.addAll(Arrays.asList(bodies));
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/speech", exchange -> {
            // The chunk upload is read in full before the reply is written.
            exchange.getRequestBody().readAllBytes();
            tokens.add(exchange.getRequestHeaders().getFirst("Authorization"));
            String body = answers.poll();
            // Spreads each reply over several lines, so the client is checked against JSON that is
            // not on one line.
            byte[] bytes = body.replace("{", "{\n  ").replace(", ", ",\n  ").replace("}", "\n}\n").getBytes();
            // Any body containing "error" goes out with status 400, every other body with 200.
            exchange.sendResponseHeaders(body.contains("error") ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_OK, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String transcribe(String address, int chunks) throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < chunks; i++) {
            File chunk = File.createTempFile("chunk", ".raw");
            // 3200 zero bytes, which is 100 ms of 16-bit samples at 16 kHz.
            Files.write(chunk.toPath(), new byte[3200]);
            files.add(chunk);
        }
        // Wit takes the token Base64-encoded; the header checked below carries it decoded.
        Wit wit = new Wit(Base64.encodeToString("secret".getBytes(), Base64.NO_WRAP));
        wit.setServer(address);
        wit.setSampleRate(16000);
        wit.addFiles(files);
        wit.setListener(new Wit.ResultListener() {
            public void onSuccess(TranscriptionResult r) { outcome = "text:" + r.getText(); }
            public void onTimeout(TranscriptionResult r) { outcome = "timeout"; }
            public void onUnintelligible(TranscriptionResult r) { outcome = "unintelligible"; }
            public void onPartialResult(TranscriptionResult r) { }
            public void onNoResult(TranscriptionResult r) { outcome = "no result"; }
            public void onNoServer(TranscriptionResult r) { outcome = "no server"; }
        });
        // Cleared so that the outcome of an earlier call is not read as this one's.
        outcome = null;
        wit.start();
        // Callbacks land on the main looper, which Robolectric runs only when idled. This loop
        // advances it in 100 ms steps until a callback fires or 20 s pass, and the sleep leaves
        // the network thread time to work.
        long end = System.currentTimeMillis() + 20000;
        while (outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return outcome;
    }

    @Test
    public void joinsTheChunksIntoOneSentence() throws Exception {
        String address = serve("{\"text\": \"hello world\"}", "{\"text\": \"this is\"}", "{\"text\": \"a test\"}");
        // a middle chunk gets a space on both sides: the screen folds the double space
        assertEquals("text:Hello world  this is a test", transcribe(address, 3));
        assertEquals("Bearer secret", tokens.get(0));
    }

    @Test
    public void errorsBecomeMarkers() throws Exception {
        String address = serve("{\"error\": \"Timeout\", \"code\": \"timeout\"}",
                "{\"error\": \"Bad auth\", \"code\": \"no-auth\"}", "{\"text\": \"\"}");
        // Each call takes one answer: code "timeout" gives onTimeout, "no-auth" gives onNoServer,
        // and empty text gives onUnintelligible.
        assertEquals("timeout", transcribe(address, 1));
        assertEquals("no server", transcribe(address, 1));
        assertEquals("unintelligible", transcribe(address, 1));
        // All three queued answers were used, one per call.
        assertNull(answers.peek());
        // Points at a port nothing listens on, so the connection fails and no answer arrives.
        assertEquals("no result", transcribe(address(), 1));
    }

    // a chunk the server answers nothing for ends the transcription once: a later chunk's text does not follow
    @Test
    public void aChunkWithoutAnswerEndsTheTranscriptionOnce() throws Exception {
        // The first chunk's reply has an empty body; the second chunk's reply has text.
        String address = serve("", "{\"text\": \"hello\"}");
        assertEquals("no result", transcribe(address, 2));
        // Keeps the looper running for about 3 s after the first outcome, so a late callback would
        // overwrite it before the check below.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("no result", outcome);
    }

    /**
     * The socket closes on return, so the port was free a moment ago and nothing listens on it.
     */
    private String address() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
