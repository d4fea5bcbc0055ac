/*
 * Stand-in for the Wit.ai speech server and the app's version server (neither is reachable here).
 * POST /speech?v=... takes 16-bit little-endian raw PCM ("audio/raw;...;rate=N"), checks the Bearer token the way
 * Wit does (one token per language), writes the audio to a WAV file and answers the words Debian's pocketsphinx
 * hears in it (English only: other languages answer as Wit does when it understands nothing), as pretty-printed
 * JSON with the closing brace alone on its line. GET /version answers {"version": N, "cap": M}.
 * Run: java server.StandInServer PORT, with -Dstandin.tokens=en=TOKEN,es=TOKEN (-Dstandin.version, -Dstandin.cap).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    private final Map<String, String> tokens;
    private final int version;
    private final int cap;
    private HttpServer server;

    /** @param tokens the accepted tokens and the language code each one serves */
    public StandInServer(Map<String, String> tokens, int version, int cap) {
        this.tokens = tokens;
        this.version = version;
        this.cap = cap;
    }

    public StandInServer(Map<String, String> tokens) {
        this(tokens, Integer.getInteger("standin.version", 222), Integer.getInteger("standin.cap", 3));
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and answers the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/speech", this::speech);
        server.createContext("/version", exchange ->
                answer(exchange, HttpURLConnection.HTTP_OK, "{\"version\": " + version + ", \"cap\": " + cap + "}"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void speech(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String language = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        byte[] pcm = readAll(exchange.getRequestBody());
        if (language == null) {
            answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\n  \"error\": \"Bad auth, check token/params\",\n  \"code\": \"no-auth\"\n}\n");
            return;
        }
        String text = "";
        if (language.equals("en")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int rate = 16000;
            for (String part : type == null ? new String[0] : type.split(";")) {
                if (part.trim().startsWith("rate=")) rate = Integer.parseInt(part.trim().substring(5));
            }
            text = hear(pcm, rate);
        }
        answer(exchange, HttpURLConnection.HTTP_OK, "{\n  \"text\": \"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n}\n");
    }

    private static String hear(byte[] pcm, int rate) throws IOException {
        File wav = File.createTempFile("speech", ".wav");
        try {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
            header.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
            header.put("data".getBytes()).putInt(pcm.length);
            try (OutputStream out = Files.newOutputStream(wav.toPath())) {
                out.write(header.array());
                out.write(pcm);
            }
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String words = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            process.waitFor(60, TimeUnit.SECONDS);
            return words.trim().replaceAll("\\s+", " ");
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            wav.delete();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> tokens = new HashMap<>();
        for (String pair : System.getProperty("standin.tokens", "").split(",")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) tokens.put(parts[1], parts[0]);
        }
        int port = new StandInServer(tokens).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }
}
