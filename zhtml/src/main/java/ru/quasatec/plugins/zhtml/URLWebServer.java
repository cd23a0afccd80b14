package ru.quasatec.plugins.zhtml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves GET requests from a list of root URLs: a path is answered by the first root it can be
 * read from, resolved against that root and lying in that root's folder; 404 otherwise.
 */
public class URLWebServer {

    private final HttpServer server;
    private final List<URL> roots;
    private volatile boolean alive;

    public URLWebServer(String host, int port, List<URL> roots, final boolean daemon) throws IOException {
        this.roots = roots;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "URLWebServer");
                thread.setDaemon(daemon);
                return thread;
            }
        }));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        for (int i = 0; body == null && i < roots.size() && "GET".equals(exchange.getRequestMethod()); i++) {
            URL url = under(roots.get(i), path);
            body = url == null ? null : read(url);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(path);
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /**
     * The URL that the request path names in the folder of root, or null when it names none there.
     * The path is quoted first, so that reading the URL does not decode it a second time.
     */
    private static URL under(URL root, String path) {
        try {
            URL url = new URL(root, new URI(null, null, path, null).getRawPath());
            return url.toString().startsWith(new URL(root, ".").toString()) ? url : null;
        } catch (MalformedURLException e) {
            return null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** The resource's bytes, or null when it cannot be read. */
    private static byte[] read(URL url) {
        try {
            InputStream in = url.openStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void start() {
        server.start();
        alive = true;
    }

    public boolean isAlive() {
        return alive;
    }

    public void stop() {
        alive = false;
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }
}
