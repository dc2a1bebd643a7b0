/*
 * Stand-in for the app's site (Wapp.DOMAIN), which can't be had here. It answers the calls that the
 * app's own code makes, from the files of one folder; pages are not served.
 *   GET /wapi/up/                          the first line of version.txt (Wapp.checkVersion)
 *   GET /wapi/download/v-<version>         update-<version>.apk (MainActivity's update dialog)
 *   GET /music/url/id-mp3-<remote_key>     a URL on this server of mp3/<remote_key>.mp3; 404 if none
 *   GET /<model>/download/dld-1__id-<id>   the bytes of <model>/<id> (FileDownUtils)
 *   GET /<path>                            the file <path>, the query ignored (covers)
 * Run: java -cp target/classes sitestub.SiteServer <port> <folder>
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    private static final Pattern UPDATE = Pattern.compile("/wapi/download/v-([^/]+)");
    private static final Pattern STREAM = Pattern.compile("/music/url/id-mp3-([^/]+)");
    private static final Pattern DOWNLOAD = Pattern.compile("/([^/]+)/download/dld-1__id-([^/]+)");

    private final File root;
    private final HttpServer server;

    public SiteServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m;
        byte[] body;
        if (path.equals("/wapi/up/")) {
            body = read(new File(root, "version.txt"));
            if (body != null) body = new String(body, StandardCharsets.UTF_8).split("\r?\n")[0].getBytes(StandardCharsets.UTF_8);
        } else if ((m = UPDATE.matcher(path)).matches()) {
            body = read(new File(root, "update-" + m.group(1) + ".apk"));
        } else if ((m = STREAM.matcher(path)).matches()) {
            String name = "mp3/" + m.group(1) + ".mp3";
            body = new File(root, name).isFile()
                    ? ("http://" + ex.getRequestHeaders().getFirst("Host") + "/" + name + "\n").getBytes(StandardCharsets.UTF_8)
                    : null;
        } else if ((m = DOWNLOAD.matcher(path)).matches()) {
            body = read(new File(root, m.group(1) + "/" + m.group(2)));
        } else {
            body = read(new File(root, path));
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    public static void main(String[] args) throws IOException {
        SiteServer site = new SiteServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("site stand-in at " + site.address() + " serving " + args[1]);
    }
}
