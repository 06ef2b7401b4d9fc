package ie.elrodor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server (BuildConfig.BINDER_API), which can't be had here: a small JDK
 * HttpServer on 127.0.0.1 that answers every endpoint the app's classes call, computing each answer
 * from the data files under stubs/data and the state it keeps in stubs/state. Its address is the system
 * property binder.api (http://127.0.0.1:PORT); it listens on that port.
 *
 * Start it on its own with: mvn -q test-compile exec:java (see README); tests and the start
 * command call ensureStarted().
 */
public final class StubServer {
    /** The data files it serves from: stubs/data. */
    final File data = new File("stubs/data");
    /** Where it keeps what clients change: the system property stub.state, stubs/state by default. */
    final File state;
    private final HttpServer http;

    private StubServer(int port, File state) throws IOException {
        this.state = state;
        state.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        new MarketRoutes(this);
        new AccountRoutes(this);
        http.start();
    }

    /**
     * Starts the server on binder.api's port unless one already listens there (another test
     * sandbox in this JVM, or a server started by hand).
     */
    public static synchronized void ensureStarted() throws IOException {
        URI api = URI.create(System.getProperty("binder.api", "http://127.0.0.1:18734"));
        try {
            new StubServer(api.getPort(), new File(System.getProperty("stub.state", "stubs/state")));
        } catch (BindException running) {
            // The port is taken: the server is already up.
        }
    }

    /** Serves every request whose path starts with prefix. */
    void route(String prefix, HttpHandler handler) {
        http.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException failure) {
                send(exchange, 500, "text/plain", String.valueOf(failure.getMessage()).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return input.readAllBytes();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    public static void main(String[] arguments) throws Exception {
        ensureStarted();
        System.out.println("Stub server on " + System.getProperty("binder.api", "http://127.0.0.1:18734"));
        Thread.currentThread().join();
    }
}
