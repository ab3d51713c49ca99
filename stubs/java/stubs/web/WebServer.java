/*
 * Stand-in for the web server of the app's own pages (services, manual, weather, purchase): an HTTP server
 * on 127.0.0.1 that the app reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
 * A page is chosen by the last parts of the request path only: the last two parts as a file of the data
 * folder (e.g. <manual>/index.html), else the last part, as it is or with ".html" added (the core asks
 * for "purchase"); an empty path is the start page. Three answers are computed from the query: "answer"
 * shows the values a form sent, "weather" the position asked for, and "paid" always says that nothing was
 * paid. Usage (see README): WebServer <port> <data folder>.
 */
package stubs.web;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A plain socket server: the JDK's HttpServer refuses proxy requests with an empty path. */
public final class WebServer extends Thread {
    private final ServerSocket listener;
    private final File dir;

    private WebServer(ServerSocket listener, File dir) {
        this.listener = listener;
        this.dir = dir;
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start(Integer.parseInt(args[0]), new File(args[1])).join();
    }

    /** Serves on 127.0.0.1:port (0: any free port, see getPort) until the process ends. */
    public static WebServer start(int port, File dir) throws IOException {
        WebServer server = new WebServer(new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1")), dir);
        server.start();
        return server;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void run() {
        while (true) {
            try (Socket socket = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String request = in.readLine();
                while (request != null && !in.readLine().isEmpty()) {
                    // headers are not read
                }
                if (request != null) {
                    answer(URI.create(request.split(" ")[1]), socket.getOutputStream());
                }
            } catch (Exception e) {
                System.out.println("web stand-in: " + e);
            }
        }
    }

    private void answer(URI uri, OutputStream out) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        System.out.println("GET " + uri);
        String[] parts = path.split("/");
        String last = parts.length == 0 ? "" : parts[parts.length - 1];
        String page = null;
        if (last.isEmpty()) {
            page = read(new File(dir, "start.html"));
        } else if (last.equals("answer")) {
            page = page("Answer", "<p>You sent:</p>" + values(query));
        } else if (last.equals("weather")) {
            page = page("Weather", "<p>Current weather at</p>" + values(query) + "<p>Sunny, 18 C, light wind.</p>");
        } else if (last.equals("paid")) {
            page = page("Purchase", "<p>Nothing was paid: no maps were bought.</p>");
        } else {
            if (parts.length > 1) {
                page = read(new File(dir, parts[parts.length - 2] + "/" + last));
            }
            if (page == null) {
                page = read(new File(dir, last));
            }
            if (page == null) {
                page = read(new File(dir, last + ".html"));
            }
        }
        byte[] body = (page == null ? page("Not found", "<p>No page " + escape(path) + "</p>") : page)
                .getBytes(StandardCharsets.UTF_8);
        out.write(((page == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
                + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static String values(String query) throws IOException {
        StringBuilder b = new StringBuilder("<table>");
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] nv = pair.split("=", 2);
            b.append("<tr><td>").append(escape(URLDecoder.decode(nv[0], "UTF-8"))).append("</td><td>")
                    .append(escape(nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "")).append("</td></tr>");
        }
        return b.append("</table>").toString();
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "<p><a href=\"/\">Services</a></p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
