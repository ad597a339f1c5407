// Stand-in for the OpenStreetMap wiki (http://wiki.openstreetmap.org/), MediaWiki API image-info query,
// as nop.tool.WikiImage asks it for the route images of the reports. It answers from the image files of
// one local folder, so that "Verzeichnisse erzeugen" runs and is tested without the network: set the
// config key "wikiUrl" to http://localhost:<port>/
//
// Run (Java 17 single-file source, no project classes needed):
//   java stubs/WikiStub.java <image folder> <port>
// Port 0 picks a free port. The first line on stdout is "WikiStub listening on <port>".
//
// GET /w/api.php?action=query&titles=File:<name>&prop=imageinfo&iiprop=url|size&format=xml answers the
// MediaWiki XML: <ii url=".../w/images/<a>/<ab>/<Name>" width=.. height=.. size=..> for an image file of
// the folder (name with '_' for ' ', first letter upper case, as the wiki normalizes titles), a page with
// missing="" otherwise. GET /w/images/.../<Name> serves the file itself.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

public class WikiStub {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/WikiStub.java <image folder> <port>");
            System.exit(2);
        }
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/w/api.php", ex -> handle(ex, () -> query(ex, folder)));
        server.createContext("/w/images/", ex -> handle(ex, () -> image(ex, folder)));
        server.start();
        System.out.println("WikiStub listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    interface Answer {
        void run() throws IOException;
    }

    private static void handle(HttpExchange ex, Answer answer) throws IOException {
        try {
            answer.run();
        } catch (IOException | RuntimeException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The image-info query. */
    private static void query(HttpExchange ex, File folder) throws IOException {
        String title = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String part : (query == null ? "" : query).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals("titles")) {
                title = URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        if (title == null || !title.startsWith("File:")) {
            send(ex, 400, "text/plain", "titles=File:<name> expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = normalize(title.substring(5));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><api batchcomplete=\"\"><query><pages>");
        File file = new File(folder, name);
        if (name.isEmpty() || !file.isFile()) {
            xml.append("<page _idx=\"-1\" ns=\"6\" title=\"File:").append(escape(name.replace('_', ' ')))
               .append("\" missing=\"\" known=\"\" imagerepository=\"\" />");
        } else {
            BufferedImage img = ImageIO.read(file);
            int w = img == null ? 0 : img.getWidth();
            int h = img == null ? 0 : img.getHeight();
            String host = ex.getRequestHeaders().getFirst("Host");
            String url = "http://" + host + "/w/images/" + hashPath(name) + name;
            xml.append("<page _idx=\"1\" pageid=\"1\" ns=\"6\" title=\"File:").append(escape(name.replace('_', ' ')))
               .append("\" imagerepository=\"local\"><imageinfo><ii size=\"").append(file.length())
               .append("\" width=\"").append(w).append("\" height=\"").append(h)
               .append("\" url=\"").append(escape(url)).append("\" /></imageinfo></page>");
        }
        xml.append("</pages></query></api>");
        send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An image file, found by the last part of the path. */
    private static void image(HttpExchange ex, File folder) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    /** Wiki title normalization: '_' for ' ', first letter upper case. */
    private static String normalize(String name) {
        name = name.trim().replace(' ', '_');
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** MediaWiki's image folder "<a>/<ab>/" from the MD5 of the name. */
    private static String hashPath(String name) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
            String hex = String.format("%032x", new BigInteger(1, md5));
            return hex.charAt(0) + "/" + hex.substring(0, 2) + "/";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
