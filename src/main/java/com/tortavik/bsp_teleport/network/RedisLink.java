package com.tortavik.bsp_teleport.network;

import com.tortavik.bsp_teleport.BSPTeleport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Redis over a raw socket speaking RESP.
 *
 * There are two connections. One SUBSCRIBE connection lives from start() on,
 * and its reader is the only thing that touches that socket. Another serves
 * PUBLISH alone, reconnecting on demand. No socket is shared between the two
 * roles.
 */
public final class RedisLink implements AutoCloseable {

    private static final int CONNECT_TIMEOUT_MS = 4000;
    /** Delay between reconnect attempts. */
    private static final long RECONNECT_MS = 8000;

    private final String host;
    private final int port;
    private final String password;
    private final boolean ssl;
    private final int db;
    private final String channel;
    private final Consumer<String> onMessage;

    /** The connection used for PUBLISH. */
    @Nullable private volatile Socket pub;
    /** The publish connection's streams, kept while it stays open. */
    @Nullable private volatile OutputStream pubOut;
    @Nullable private volatile InputStream pubIn;
    /** The connection reserved for the pub/sub reply stream. */
    @Nullable private volatile Socket sub;
    private volatile boolean running;
    private volatile boolean listening;
    /** Whether the last publish attempt failed, while connecting or mid-write. */
    private volatile boolean lastAttemptFailed;
    private volatile String lastError = "";

    public RedisLink(String host, int port, String password, boolean ssl, int db,
                     String channel, Consumer<String> onMessage) {
        this.host = host;
        this.port = port;
        this.password = password;
        this.ssl = ssl;
        this.db = db;
        this.channel = channel;
        this.onMessage = onMessage;
    }

    public String describe() {
        return host + ":" + port + " channel " + channel
                + (listening ? " (listening)" : " (not listening"
                        + (lastError.isEmpty() ? "" : ": " + lastError) + ")");
    }

    public boolean listening() {
        return listening;
    }

    // Redis protocol

    /** A command as RESP: an array of bulk strings. */
    public static byte[] encode(String... parts) {
        var out = new ByteArrayOutputStream();
        // The header counts the parts. For example, encode("PING") gives "*1\r\n$4\r\nPING\r\n".
        out.writeBytes(("*" + parts.length + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (String p : parts) {
            byte[] bytes = p.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the char count, so "é" is sent as "$2".
            out.writeBytes(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(bytes);
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * One reply: String, Long, List<Object>, or null for nil. An error reply
     * is returned as a String beginning "-" so the caller decides.
     */
    @Nullable
    public static Object decode(InputStream in) throws IOException {
        int type = in.read();
        if (type < 0) throw new IOException("Connection closed");
        String line = readLine(in);
        return switch (type) {
            case '+' -> line;                 // simple string
            case '-' -> "-" + line;           // error: the caller decides
            case ':' -> Long.parseLong(line); // integer
            case '$' -> {                     // bulk string
                int len = Integer.parseInt(line);
                // "$-1" is a nil bulk string, and no payload or CRLF follows it.
                if (len < 0) yield null;
                byte[] data = in.readNBytes(len);
                // readNBytes returns fewer bytes only when the stream ends first.
                if (data.length != len) throw new IOException("Connection closed");
                readLine(in); // trailing CRLF
                yield new String(data, StandardCharsets.UTF_8);
            }
            case '*' -> {                     // array
                int count = Integer.parseInt(line);
                if (count < 0) yield null;
                List<Object> items = new ArrayList<>(count);
                // Nested replies decode recursively, and pub/sub pushes arrive as arrays of bulk
                // strings.
                for (int i = 0; i < count; i++) items.add(decode(in));
                yield items;
            }
            default -> throw new IOException("Unexpected RESP type " + (char) type);
        };
    }

    private static String readLine(InputStream in) throws IOException {
        var out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\r') {
                in.read(); // '\n'
                return out.toString(StandardCharsets.UTF_8);
            }
            out.write(b);
        }
        throw new IOException("Connection closed");
    }

    // connections

    private Socket open() throws IOException {
        SocketFactory factory = ssl
                ? SSLSocketFactory.getDefault()
                : SocketFactory.getDefault();
        var s = factory.createSocket();
        try {
            if (s instanceof SSLSocket sslSocket) {
                SSLParameters params = sslSocket.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(params);
            }
            // No read timeout is set here because the subscribe connection must wait indefinitely
            // for pushes; callers that need one set it themselves.
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // small frames must go out immediately
            s.setTcpNoDelay(true);
            OutputStream out = s.getOutputStream();
            InputStream in = new BufferedInputStream(s.getInputStream());
            // Every new connection has to authenticate on its own.
            if (!password.isEmpty()) {
                out.write(encode("AUTH", password));
                out.flush();
                expectOk(decode(in), "AUTH");
            }
            // Database 0 is the default; anything else must be selected per connection.
            if (db != 0) {
                out.write(encode("SELECT", Integer.toString(db)));
                out.flush();
                expectOk(decode(in), "SELECT");
            }
            return s;
        } catch (IOException | RuntimeException e) {
            closeQuietly(s);
            throw e;
        }
    }

    private static void expectOk(@Nullable Object reply, String command) throws IOException {
        // Any non-error simple string counts as success. A nil, number or array is a refusal.
        if (reply instanceof String r && !r.startsWith("-")) return;
        throw new IOException(command + " refused: " + reply);
    }

    /** Link check: PING/PONG through a fresh, AUTHed, SELECTed connection. */
    public String ping() throws IOException {
        // A fresh connection leaves the pub and sub sockets untouched, and try-with-resources
        // closes it.
        try (var s = open()) {
            s.getOutputStream().write(encode("PING"));
            s.getOutputStream().flush();
            // An error reply shows as "-..." and a nil reply as "null".
            return String.valueOf(decode(new BufferedInputStream(s.getInputStream())));
        }
    }

    /**
     * The publish path: messages queue in a bounded outbox and a daemon thread
     * sends them, reconnecting with paced retries.
     */
    private final LinkedBlockingDeque<Queued> outbox = new LinkedBlockingDeque<>(500);
    private @Nullable Thread publisher;

    /**
     * at is the enqueue time, which the publish loop compares against WAITING_MS.
     */
    private record Queued(String message, long at) {}
    /**
     * Queues a message for sending without blocking the caller. Returns false
     * if the last publish attempt failed.
     */
    public boolean publish(String message) {
        var q = new Queued(message, System.currentTimeMillis());
        // A full outbox means a long outage; drop the oldest, keep the newest.
        if (!outbox.offerLast(q)) {
            outbox.pollFirst();
            outbox.offerLast(q);
        }
        startPublisher();
        // This reflects the previous attempt, not this message, which is sent later on the
        // publisher thread.
        return !lastAttemptFailed;
    }
    private static final long WAITING_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 3000;

    private synchronized void startPublisher() {
        // Synchronized so concurrent publish calls start at most one thread. A thread that has
        // exited is replaced.
        if (publisher != null && publisher.isAlive()) return;
        var t = new Thread(this::publishLoop, "BSP-Teleport redis publish");
        t.setDaemon(true);
        publisher = t;
        t.start();
    }

    private void publishLoop() {
        long nextAttempt = 0;
        // After close() the loop keeps going until the outbox is empty.
        while (running || !outbox.isEmpty()) {
            Queued q;
            try {
                // The one-second poll lets the loop notice running turning false.
                q = outbox.pollFirst(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (q == null) {
                if (!running) break;
                continue;
            }
            // Drop messages that waited too long to still be relevant.
            if (System.currentTimeMillis() - q.at() > WAITING_MS) continue;

            try {
                if (pub == null || pub.isClosed()) {
                    long now = System.currentTimeMillis();
                    if (now < nextAttempt) { // still in backoff: requeue, wait a beat
                        outbox.offerFirst(q);
                        Thread.sleep(Math.min(500, nextAttempt - now));
                        continue;
                    }
                    // This is set before open(), so a failed connect also waits 8 s before the
                    // next try.
                    nextAttempt = now + RECONNECT_MS;
                    var s = open();
                    s.setSoTimeout(READ_TIMEOUT_MS); // never block forever in a read
                    pub = s;
                    pubOut = s.getOutputStream();
                    pubIn = new BufferedInputStream(s.getInputStream());
                    // Cleared only once a connection opens. A failed PUBLISH sets it again.
                    lastAttemptFailed = false;
                }
                pubOut.write(encode("PUBLISH", channel, q.message()));
                pubOut.flush();
                Object reply = decode(pubIn); // integer reply; a "-" must not pass as success
                if (reply instanceof String r && r.startsWith("-")) {
                    throw new IOException(r);
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException too: decode parses numbers from the server's
                // reply, and a NumberFormatException must not end this thread.
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                lastAttemptFailed = true;
                // The publish socket is dropped on any failure so the next message reconnects,
                // because the stream position may be mid-reply.
                closeQuietly(pub);
                pub = null;
                // offerFirst keeps the message ahead of newer ones. If the outbox is full,
                // offerFirst returns false and the message is not kept.
                outbox.offerFirst(q); // retry after the link returns
            } catch (InterruptedException e) {
                return;
            }
        }
        if (!running) {
            closeQuietly(pub);
            pub = null;
        }
    }

    // subscribe

    public void start() {
        running = true;
        var t = new Thread(this::subscribeLoop, "BSP-Teleport redis");
        t.setDaemon(true);
        t.start();
    }

    private void subscribeLoop() {
        // This selects the log wording: "not reachable" before the first success, "lost" after it.
        boolean first = true;
        while (running) {
            try {
                var s = open();
                // Stored so close() can close this socket, which makes the blocked decode throw.
                sub = s;
                s.getOutputStream().write(encode("SUBSCRIBE", channel));
                s.getOutputStream().flush();
                InputStream in = new BufferedInputStream(s.getInputStream());
                // Set once SUBSCRIBE is written, without waiting for the server's confirmation.
                listening = true;
                lastError = "";
                if (first) {
                    BSPTeleport.LOGGER.info("Redis listening on {}:{} channel {}",
                            host, port, channel);
                } else {
                    BSPTeleport.LOGGER.info("Redis connection is back");
                }
                first = false;

                while (running) {
                    Object reply = decode(in);
                    // array: [message, channel, payload], pushed by the server
                    if (reply instanceof List<?> list && list.size() == 3
                            && "message".equals(list.get(0))
                            && list.get(2) instanceof String payload) {
                        // a failing handler must not drop the subscription
                        try { onMessage.accept(payload); }
                        catch (RuntimeException e) {
                            BSPTeleport.LOGGER.warn("Bad Redis message: {}", e.toString());
                        }
                    }
                }
            } catch (IOException e) {
                listening = false;
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                if (running && first) {
                    BSPTeleport.LOGGER.warn("Redis not reachable at {}:{} ({}); retrying every {} s",
                            host, port, lastError, RECONNECT_MS / 1000);
                } else if (running) {
                    BSPTeleport.LOGGER.warn("Redis subscription lost ({}); retrying in {} s",
                            lastError, RECONNECT_MS / 1000);
                }
            } finally {
                // Runs on both failure and shutdown, so each pass leaves no socket behind.
                closeQuietly(sub);
                sub = null;
            }
            // Checked before sleeping so close() does not leave the thread waiting 8 s.
            if (!running) break;
            try {
                Thread.sleep(RECONNECT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for whoever owns the thread.
                Thread.currentThread().interrupt();
                return;
            }
        }
        listening = false;
    }

    private static void closeQuietly(@Nullable Socket s) {
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    @Override
    public synchronized void close() {
        // running goes false first, so the loops read it as shutdown when the closed sockets make
        // their reads fail.
        running = false;
        closeQuietly(sub);
        closeQuietly(pub);
        pub = null;
        listening = false;
    }
}
