// Stand-in for the podcast's web server, which can't be had here. It serves the files of a folder
// over HTTP on loopback (episodes as audio, pages as HTML), a live stream at /live that loops the
// audio files of the folder's "live" subfolder, and the stream's status page at /7.html. Runs and
// tests point Java's http.proxyHost/http.proxyPort at it, so the app's URLs reach it unchanged.
package com.selberia.radiotegal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PodcastServer implements Closeable {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;

    private final HttpServer server;
    private final File root;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());

    public PodcastServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Points this JVM's http proxy setting at the server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * current listeners, stream status (1 when the live folder has audio), peak, max and unique
     * listeners, bitrate and the song title, the name of the first live file.
     */
    private String statusPage() {
        File[] live = liveFiles();
        String song = live.length > 0 ? live[0].getName().replaceFirst("\\.[^.]*$", "") : "";
        return "<html><body>" + listeners.get() + "," + (live.length > 0 ? 1 : 0) + ","
                + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                + BITRATE + "," + song + "</body></html>";
    }

    private File[] liveFiles() {
        File[] files = new File(root, "live").listFiles();
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        return files;
    }

    /**
     * Loops the live files to the client until it hangs up.
     */
    private void stream(HttpExchange exchange) throws IOException {
        File[] live = liveFiles();
        if (live.length == 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", contentType(live[0].getName()));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % live.length) {
                out.write(Files.readAllBytes(live[i].toPath()));
                out.flush();
            }
        } catch (IOException hungUp) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".wav") ? "audio/wav"
                : lower.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    /**
     * Serves a folder until stopped: PodcastServer FOLDER PORT
     */
    public static void main(String[] args) throws IOException {
        PodcastServer server = new PodcastServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
