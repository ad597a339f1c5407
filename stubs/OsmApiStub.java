// Stand-in for the OpenStreetMap editing API 0.6 (https://api.openstreetmap.org/api/0.6/), call "map".
// It serves the data of one local .osm file so that downloads of nop.osm.DataDownloader can run and be
// tested without the network: point the config key "osmApiUrl" at http://localhost:<port>/api/0.6/
//
// Run (Java 17 single-file source, no project classes needed):
//   java stubs/OsmApiStub.java <file.osm> <port> [maxNodes]
// Port 0 picks a free port. The first line on stdout is "OsmApiStub listening on <port>".
//
// GET /api/0.6/map?bbox=left,bottom,right,top answers like the real API: all nodes inside the box,
// all ways using one of them, all other nodes of those ways, and all relations that have one of these
// nodes or ways (or such a relation) as member, as OSM XML 0.6. More than maxNodes (default 50000)
// nodes in the box gives 400 ("too many nodes").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class OsmApiStub {

    /** One XML element with its attributes and its child elements (nd, tag, member). */
    static class Element {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();

        Element(String name) {
            this.name = name;
        }

        long id() {
            return Long.parseLong(attrs.get("id"));
        }

        void write(StringBuilder out, String indent) {
            out.append(indent).append('<').append(name);
            for (Map.Entry<String, String> a : attrs.entrySet())
                out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
            if (children.isEmpty()) {
                out.append("/>\n");
                return;
            }
            out.append(">\n");
            for (Element c : children)
                c.write(out, indent + "  ");
            out.append(indent).append("</").append(name).append(">\n");
        }
    }

    final TreeMap<Long, Element> nodes = new TreeMap<>();
    final TreeMap<Long, Element> ways = new TreeMap<>();
    final TreeMap<Long, Element> relations = new TreeMap<>();
    final int maxNodes;

    OsmApiStub(String file, int maxNodes) throws IOException, XMLStreamException {
        this.maxNodes = maxNodes;
        try (InputStream in = new FileInputStream(file)) {
            XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
            Element current = null;
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    Element e = new Element(name);
                    for (int i = 0; i < r.getAttributeCount(); i++)
                        e.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
                    switch (name) {
                        case "node": nodes.put(e.id(), e); current = e; break;
                        case "way": ways.put(e.id(), e); current = e; break;
                        case "relation": relations.put(e.id(), e); current = e; break;
                        default:
                            if (current != null)
                                current.children.add(e);
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    String name = r.getLocalName();
                    if (name.equals("node") || name.equals("way") || name.equals("relation"))
                        current = null;
                }
            }
            r.close();
        }
    }

    /** Answers the map call for the box, or null with the error text in err[0]. */
    String map(double left, double bottom, double right, double top, String[] err) {
        Set<Long> nodeIds = new LinkedHashSet<>();
        for (Element n : nodes.values()) {
            double lat = Double.parseDouble(n.attrs.get("lat"));
            double lon = Double.parseDouble(n.attrs.get("lon"));
            // Edges count as inside, and the box is taken as given. A box with left above right,
            // or bottom above top, just finds nothing here, where the real API rejects it with
            // 400. The real API's limit on the area of the box is not applied here; only the node
            // limit is.
            if (lat >= bottom && lat <= top && lon >= left && lon <= right)
                nodeIds.add(n.id());
        }
        if (nodeIds.size() > maxNodes) {
            err[0] = "You requested too many nodes (limit is " + maxNodes + "). "
                    + "Either request a smaller area, or use planet.osm";
            return null;
        }

        Set<Long> wayIds = new LinkedHashSet<>();
        Set<Long> wayNodes = new LinkedHashSet<>();
        for (Element w : ways.values()) {
            boolean used = false;
            for (Element c : w.children)
                if (c.name.equals("nd") && nodeIds.contains(Long.parseLong(c.attrs.get("ref"))))
                    used = true;
            if (!used)
                continue;
            wayIds.add(w.id());
            for (Element c : w.children)
                if (c.name.equals("nd"))
                    wayNodes.add(Long.parseLong(c.attrs.get("ref")));
        }
        Set<Long> allNodes = new LinkedHashSet<>(nodeIds);
        allNodes.addAll(wayNodes);

        Set<Long> relIds = new LinkedHashSet<>();
        for (Element rel : relations.values())
            if (hasMember(rel, allNodes, wayIds, Set.of()))
                relIds.add(rel.id());
        // relations that contain one of the found relations (one level, as the API does)
        Set<Long> parents = new LinkedHashSet<>();
        for (Element rel : relations.values())
            if (!relIds.contains(rel.id()) && hasMember(rel, Set.of(), Set.of(), relIds))
                parents.add(rel.id());
        relIds.addAll(parents);

        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<osm version=\"0.6\" generator=\"OsmApiStub\">\n");
        out.append(String.format(java.util.Locale.ROOT,
                "  <bounds minlat=\"%.7f\" minlon=\"%.7f\" maxlat=\"%.7f\" maxlon=\"%.7f\"/>\n",
                bottom, left, top, right));
        // Way nodes that the file does not hold are skipped without notice, so a way can reference
        // nodes missing from the answer; the real API returns every node of each way it serves.
        for (Long id : new java.util.TreeSet<>(allNodes))
            if (nodes.containsKey(id))
                nodes.get(id).write(out, "  ");
        for (Long id : wayIds)
            ways.get(id).write(out, "  ");
        for (Long id : new java.util.TreeSet<>(relIds))
            relations.get(id).write(out, "  ");
        out.append("</osm>\n");
        return out.toString();
    }

    static boolean hasMember(Element rel, Set<Long> nodeIds, Set<Long> wayIds, Set<Long> relIds) {
        for (Element m : rel.children) {
            if (!m.name.equals("member"))
                continue;
            long ref = Long.parseLong(m.attrs.get("ref"));
            String type = m.attrs.get("type");
            if (("node".equals(type) && nodeIds.contains(ref)) || ("way".equals(type) && wayIds.contains(ref))
                    || ("relation".equals(type) && relIds.contains(ref)))
                return true;
        }
        return false;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/api/0.6/map")) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            // Without a bbox parameter, all four bounds stay 0 and the answer covers that single
            // point, while the real API answers 400 when bbox is missing. With no query string at
            // all, the split below fails and the catch sends 500.
            double[] b = new double[4];
            for (String part : ex.getRequestURI().getRawQuery().split("&"))
                if (part.startsWith("bbox=")) {
                    String[] values = URLDecoder.decode(part.substring(5), StandardCharsets.UTF_8).split(",");
                    for (int i = 0; i < 4; i++)
                        b[i] = Double.parseDouble(values[i].trim());
                }
            String[] err = new String[1];
            String xml = map(b[0], b[1], b[2], b[3], err);
            if (xml == null)
                send(ex, 400, "text/plain", err[0]);
            else
                send(ex, 200, "text/xml; charset=utf-8", xml);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/OsmApiStub.java <file.osm> <port> [maxNodes]");
            System.exit(2);
        }
        int maxNodes = args.length > 2 ? Integer.parseInt(args[2]) : 50000;
        OsmApiStub stub = new OsmApiStub(args[0], maxNodes);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("OsmApiStub listening on " + server.getAddress().getPort());
        System.out.flush();
    }
}
