/*
 * Serves one fixed body over HTTP on a free loopback port for tests. Tests change status and gate
 * between requests, and both are volatile so the server's handler thread sees each new value.
 * close() releases the gate before stopping, so a held request cannot keep a handler blocked.
 * waitFor pumps the Robolectric main looper while polling a condition.
 */
package com.tencent.grobot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Test server on 127.0.0.1: any path gives body with status; GETs are counted and wait for gate. */
public final class LocalServer implements AutoCloseable {
    /**
     * Counts only non-HEAD requests, and the count rises before the request waits on the gate.
     */
    public final AtomicInteger gets = new AtomicInteger();
    /**
     * A count of zero lets requests through at once. Tests put in a latch of 1 to hold a download
     * until they count it down.
     */
    public volatile CountDownLatch gate = new CountDownLatch(0);
    public volatile int status = 200;
    private final HttpServer server;

    public LocalServer(byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (!head) {
                gets.incrementAndGet();
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            }
            // A length of -1 means no body for HEAD. For GET the fixed length is sent even with an
            // error status.
            ex.sendResponseHeaders(head ? 200 : status, head ? -1 : body.length);
            ex.getResponseBody().write(head ? new byte[0] : body);
            ex.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releases any held request first, because stop(0) does not wait for running exchanges.
        gate.countDown();
        server.stop(0);
    }

    /** Idles the main looper, moving the clock for background loopers too, until done (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // 500 rounds of 20 ms make the 10 s limit. Nothing fails on timeout, so callers must
        // assert afterwards.
        for (int i = 0; i < 500 && !done.call(); i++) {
            // idleFor moves the scheduler clock 20 ms ahead and runs due main-looper work, while
            // the sleep gives real threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
