package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the app's update server, which can't be had here. GET /version answers the version
 * code; GET /apk serves the APK file. Start: java stubs/update/UpdateServer.java APK VERSION_CODE [PORT]
 */
public class UpdateServer {

    public static HttpServer start(final String apk, final int versionCode, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, String.valueOf(versionCode).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, Files.readAllBytes(Paths.get(apk)));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8089;
        start(args[0], Integer.parseInt(args[1]), port);
        System.out.println("update server on http://localhost:" + port + "/ : version " + args[1] + ", apk " + args[0]);
    }
}
