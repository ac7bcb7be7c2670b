// Replaces org.cws.StreamServer, the native web stream server: serves each stream's latest frame as a JPEG
// over the JDK's HTTP server.
package org.cws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StreamServer {

    private final HttpServer http;
    private final InetSocketAddress address;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    public StreamServer(int port, String host) throws IOException {
        http = HttpServer.create();
        address = new InetSocketAddress(host, port);
    }

    public void start() throws IOException {
        http.bind(address, 0);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public void addStream(Stream stream, String url) {
        http.createContext(url, exchange -> serve(stream, exchange));
        streams.put(url, stream);
        stream.streamStarted();
    }

    public void removeStream(String url) {
        Stream stream = streams.remove(url);
        if (stream != null) {
            http.removeContext(url);
            stream.streamStopped();
        }
    }

    private static void serve(Stream stream, HttpExchange exchange) throws IOException {
        stream.newStreamClient();
        BufferedImage image = stream.latestImage();
        if (image == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, jpeg.size());
            try (OutputStream body = exchange.getResponseBody()) {
                jpeg.writeTo(body);
            }
        }
        exchange.close();
    }
}
