// Stand-in for the video site's feed host, which these machines can't reach: a small HTTP server on
// loopback that answers GET /feeds/videos.xml?channel_id=ID with the file ID.xml of the folder it is
// given, and 404 when the folder has no such file. The tests start it; by hand:
//   java stubs/feedhost/feedhost/FeedHost.java FOLDER [PORT]
package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedHost {
    private final HttpServer server;

    public FeedHost(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feeds/videos.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = "";
                String query = exchange.getRequestURI().getQuery();
                for (String param : query == null ? new String[0] : query.split("&")) {
                    if (param.startsWith("channel_id=")) {
                        id = param.substring("channel_id=".length());
                    }
                }
                File feed = new File(folder, id + ".xml");
                if (id.isEmpty() || !feed.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(feed.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    /** The value for the app's feedsUrl setting: the channel id is appended to it. */
    public String feedsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/videos.xml?channel_id=";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FeedHost host = new FeedHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + host.feedsUrl());
    }
}
