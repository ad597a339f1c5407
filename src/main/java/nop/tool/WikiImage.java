package nop.tool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import nop.Log;
import nop.ndsc.NDSC;

/**
 * Location and size of an image on the OSM wiki, looked up with the MediaWiki imageinfo query
 * ({@code <wikiUrl>w/api.php?action=query&titles=File:<name>&prop=imageinfo&iiprop=url|size&format=xml}).
 * The wiki address is the setting {@value #CONFIG_KEY} (default {@value #DEFAULT_WIKI_URL}).
 */
public class WikiImage {
    /** Setting with the address of the wiki (ending with '/'). */
    public static final String CONFIG_KEY = "wikiUrl";
    /**
     * Default wiki address. Every {@link #url} starts with it (the reports link against it); the part
     * of an image URL below the configured wiki address is appended to it.
     */
    public static final String DEFAULT_WIKI_URL = "http://wiki.openstreetmap.org/";
    /** Path of the MediaWiki API below the wiki address. */
    public static final String API_PATH = "w/api.php";

    private static final int MAX_REDIRECTS = 5;

    /** Image URL, starting with {@link #DEFAULT_WIKI_URL}. */
    public String url;
    /** Image width and height in pixels. */
    public int w, h;

    private WikiImage(String url, int w, int h) {
        this.url = url;
        this.w = w;
        this.h = h;
    }

    /**
     * Ask the wiki for an image.
     * @param wikiFileName file name on the wiki, with or without "File:"/"Image:" prefix
     * @return the image description; null if the wiki does not know it or cannot be reached
     */
    public static WikiImage getImageUrl(String wikiFileName) {
        String name = getFileName(wikiFileName);
        if (name.length() == 0) {
            return null;
        }
        String wiki = getWikiUrl();
        try {
            String query = wiki + API_PATH + "?action=query&titles="
                    + URLEncoder.encode("File:" + name, "UTF-8")
                    + "&prop=imageinfo&iiprop=" + URLEncoder.encode("url|size", "UTF-8") + "&format=xml";
            URL api = new URL(query);
            Element info = readImageInfo(api);
            if (info == null) {
                return null;
            }
            String raw = info.getAttribute("url");
            if (raw.length() == 0) {
                return null;
            }
            String imageUrl = toBaseUrl(new URL(api, raw).toString(), wiki);
            if (imageUrl == null) {
                Log.log(0, "Wiki image " + name + " is not on the wiki: " + raw);
                return null;
            }
            return new WikiImage(imageUrl, parseInt(info.getAttribute("width")),
                    parseInt(info.getAttribute("height")));
        } catch (IOException | SAXException | ParserConfigurationException ex) {
            Log.log(0, "Wiki image lookup failed for " + name + ": " + ex);
            return null;
        }
    }

    /** The configured wiki address, ending with '/'. */
    static String getWikiUrl() {
        String wiki = NDSC.config.get(CONFIG_KEY, "").trim();
        if (wiki.length() == 0) {
            wiki = DEFAULT_WIKI_URL;
        }
        return wiki.endsWith("/") ? wiki : wiki + "/";
    }

    /** The plain file name: without namespace prefix or wiki page address, '_' as ' '. */
    static String getFileName(String wikiFileName) {
        if (wikiFileName == null) {
            return "";
        }
        String name = wikiFileName.trim();
        int slash = name.lastIndexOf('/');
        if (name.contains("://") && slash >= 0) {
            name = name.substring(slash + 1);
        }
        int colon = name.indexOf(':');
        if (colon > 0) {
            String ns = name.substring(0, colon).toLowerCase();
            if (ns.equals("file") || ns.equals("image") || ns.equals("datei") || ns.equals("bild")) {
                name = name.substring(colon + 1);
            }
        }
        return name.replace('_', ' ').trim();
    }

    /**
     * Rebase an image URL below the wiki address (http or https) to {@link #DEFAULT_WIKI_URL}.
     * @return null if the URL is not below the wiki address
     */
    static String toBaseUrl(String imageUrl, String wiki) {
        String[] prefixes = { wiki, swapScheme(wiki), DEFAULT_WIKI_URL, swapScheme(DEFAULT_WIKI_URL) };
        for (String prefix : prefixes) {
            if (imageUrl.startsWith(prefix)) {
                return DEFAULT_WIKI_URL + imageUrl.substring(prefix.length());
            }
        }
        return null;
    }

    private static String swapScheme(String url) {
        if (url.startsWith("https://")) {
            return "http://" + url.substring(8);
        }
        if (url.startsWith("http://")) {
            return "https://" + url.substring(7);
        }
        return url;
    }

    /** The first imageinfo element of the answer, null for a missing file. */
    private static Element readImageInfo(URL api) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc;
        try (InputStream in = open(api)) {
            doc = builder.parse(in);
        }
        NodeList list = doc.getElementsByTagName("ii");
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** Open a connection, following redirects (also from http to https). */
    private static InputStream open(URL url) throws IOException {
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "MapComposer-WikiImage");
            if (!(conn instanceof HttpURLConnection)) {
                return conn.getInputStream();
            }
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setInstanceFollowRedirects(false);
            int code = http.getResponseCode();
            if (code >= 300 && code < 400 && http.getHeaderField("Location") != null) {
                url = new URL(url, http.getHeaderField("Location"));
                http.disconnect();
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                http.disconnect();
                throw new IOException("HTTP " + code + " from " + url);
            }
            return http.getInputStream();
        }
        throw new IOException("Too many redirects: " + url);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
