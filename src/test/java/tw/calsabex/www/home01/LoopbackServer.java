/*
 * Serves tests an HTTP server on a free loopback port; any path gets the same answer, which a test
 * may change between requests, and requests can be held on a latch or cut short.
 */
package tw.calsabex.www.home01;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** A test's HTTP server on loopback: every request gets the status and body last given to answer(),
 * once the latch given to holdAnswersUntil() is released. */
class LoopbackServer {
    private final HttpServer server;
    /**
     * volatile because tests write these fields on their own thread while the server's handler
     * reads them on another.
     */
    private volatile int status = 200;
    private volatile String body = "";
    private volatile boolean brokenOff;
    private volatile CountDownLatch held = new CountDownLatch(0);

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port; url() and useAsProxy() read it back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The default latch has a count of zero, so requests pass at once until
                // holdAnswersUntil sets another.
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of 0 means chunked encoding and -1 means no body, so an
            // empty body is sent without a body, while a broken-off answer always uses chunks.
            exchange.sendResponseHeaders(status, brokenOff ? 0 : bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            if (brokenOff) {
                out.flush();
                // Throwing after the flush drops the exchange without the closing chunk, so the
                // client reads part of the body and then an error.
                throw new IOException("the answer is broken off before its end");
            }
            out.close();
        });
        server.start();
    }

    void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** Answers send their body in chunks, then drop the connection without the last chunk. */
    void breakOffAnswers() {
        brokenOff = true;
    }

    /** Requests wait for their answer until release is counted down. */
    void holdAnswersUntil(CountDownLatch release) {
        held = release;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void stop() {
        server.stop(0);
    }
}
