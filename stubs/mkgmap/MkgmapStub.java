// Stand-in for mkgmap (the OSM to Garmin .img compiler, http://www.mkgmap.org.uk), which no package
// registry serves. It takes mkgmap's command line as Map Composer (GarminMapper) gives it and writes the
// files Map Composer expects, as plain text summaries computed from the inputs instead of real Garmin images:
//   -c <options> / --read-config=<file>  reads options (name=value, input-file=...);
//   OSM input (.pbf, as Map Composer writes them) -> <mapname>.img, the map name counting up per input file;
//   --tdbfile                             -> <overview-mapname>.img and <overview-mapname>.tdb as well;
//   --gmapsupp                            -> gmapsupp.img holding all the images and TYP files given;
//   a .txt TYP source                     -> <name>.typ.
// The files go to the current directory. A missing input file, style, sea or DEM folder ends the
// program with exit code 1, as mkgmap does.

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.openstreetmap.osmosis.osmbinary.BinaryParser;
import org.openstreetmap.osmosis.osmbinary.Osmformat;
import org.openstreetmap.osmosis.osmbinary.file.BlockInputStream;

public class MkgmapStub {

    /** Thrown for every error that ends the run. */
    static class StubError extends Exception {
        StubError(String message) {
            super(message);
        }
    }

    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> inputs = new ArrayList<>();

    public static void main(String[] args) {
        try {
            new MkgmapStub().run(args);
        } catch (StubError | IOException ex) {
            System.err.println("mkgmap (stand-in): " + ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Options apply to the whole run whatever their place, since all arguments are gathered before
     * any input is handled; in mkgmap an option only applies to the input files that follow it on
     * the command line.
     */
    void run(String[] args) throws StubError, IOException {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-c")) {
                readConfig(new File(args[++i]));
            } else if (arg.startsWith("--")) {
                int eq = arg.indexOf('=');
                String name = eq < 0 ? arg.substring(2) : arg.substring(2, eq);
                String value = eq < 0 ? "" : unquote(arg.substring(eq + 1));
                if (name.equals("read-config"))
                    readConfig(new File(value));
                else
                    options.put(name, value);
            } else {
                inputs.add(arg);
            }
        }
        if (inputs.isEmpty())
            throw new StubError("no input files");

        List<File> osmFiles = new ArrayList<>();
        List<File> images = new ArrayList<>();
        for (String name : inputs) {
            File file = new File(name);
            if (!file.isFile())
                throw new StubError("input file not found: " + file.getPath());
            String lower = name.toLowerCase();
            if (lower.endsWith(".txt"))
                compileTyp(file);
            else if (lower.endsWith(".img") || lower.endsWith(".typ"))
                images.add(file);
            else
                osmFiles.add(file);
        }

        if (!osmFiles.isEmpty()) {
            List<String[]> tiles = compileMaps(osmFiles);
            for (String[] tile : tiles)
                images.add(new File(tile[0] + ".img"));
            if (options.containsKey("tdbfile"))
                writeOverview(tiles);
        }
        if (options.containsKey("gmapsupp"))
            writeGmapsupp(images);
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
            return value.substring(1, value.length() - 1);
        return value;
    }

    /** Reads an options file like mkgmap's -c: name=value, # comments, input-file lines. */
    private void readConfig(File file) throws StubError, IOException {
        if (!file.isFile())
            throw new StubError("config file not found: " + file.getPath());
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int eq = line.indexOf('=');
            String name = (eq < 0 ? line : line.substring(0, eq)).trim();
            String value = eq < 0 ? "" : line.substring(eq + 1).trim();
            if (name.equals("input-file"))
                inputs.add(value);
            else
                options.put(name, value);
        }
    }

    // ---------------------------------------------------------------- maps

    /** Compiles each OSM file into a map image; returns per tile {mapname, description, summary}. */
    private List<String[]> compileMaps(List<File> osmFiles) throws StubError, IOException {
        Style style = Style.load(options.get("style-file"));
        checkPath("precomp-sea", options.get("precomp-sea"));
        int hgtFiles = countDem(options.get("dem"));

        long mapNumber = Long.parseLong(options.getOrDefault("mapname", "63240001"));
        List<String[]> tiles = new ArrayList<>();
        for (File file : osmFiles) {
            // Map names come only from this counter, which starts at --mapname or 63240001; mkgmap
            // also takes the map name from an input file whose name is an eight-digit number,
            // which this stub does not.
            String mapname = String.format("%08d", mapNumber++);
            OsmCount count = new OsmCount(style);
            count.read(file);
            String description = options.getOrDefault("description", "OSM map");

            StringBuilder img = new StringBuilder();
            img.append("MKGMAP-STUB IMG 1\n");
            img.append("mapname=").append(mapname).append('\n');
            img.append("source=").append(file.getName()).append('\n');
            img.append("description=").append(description).append('\n');
            img.append("family-id=").append(options.getOrDefault("family-id", "6324")).append('\n');
            img.append("product-id=").append(options.getOrDefault("product-id", "1")).append('\n');
            img.append("copyright=").append(options.getOrDefault("copyright-message", "")).append('\n');
            img.append("levels=").append(options.getOrDefault("levels", "0:24,1:22,2:20")).append('\n');
            img.append("routing=").append(options.containsKey("route")).append('\n');
            img.append("dem-files=").append(hgtFiles).append('\n');
            img.append(count.summary());
            // A --output-dir option is stored in options but never read, so unlike mkgmap every
            // file is written to the current directory.
            write(new File(mapname + ".img"), img.toString());
            System.out.println("mkgmap (stand-in): " + file.getName() + " -> " + mapname + ".img");
            tiles.add(new String[] { mapname, description, count.summary() });
        }
        return tiles;
    }

    /** Writes the overview map and the .tdb naming every tile. */
    private void writeOverview(List<String[]> tiles) throws IOException {
        String overview = options.getOrDefault("overview-mapname", "osmmap");
        StringBuilder head = new StringBuilder();
        head.append("family-id=").append(options.getOrDefault("family-id", "6324")).append('\n');
        head.append("product-id=").append(options.getOrDefault("product-id", "1")).append('\n');
        head.append("family-name=").append(options.getOrDefault("family-name", "OSM map")).append('\n');
        head.append("series-name=").append(options.getOrDefault("series-name", "OSM map")).append('\n');
        head.append("overview-mapnumber=").append(options.getOrDefault("overview-mapnumber", overview)).append('\n');
        head.append("overview-levels=").append(options.getOrDefault("overview-levels", "")).append('\n');
        head.append("copyright=").append(options.getOrDefault("copyright-message", "")).append('\n');

        StringBuilder tdb = new StringBuilder("MKGMAP-STUB TDB 1\n").append(head);
        StringBuilder img = new StringBuilder("MKGMAP-STUB IMG 1\nmapname=").append(overview).append('\n').append(head);
        for (String[] tile : tiles) {
            tdb.append("tile=").append(tile[0]).append(' ').append(tile[1]).append('\n');
            for (String line : tile[2].split("\n"))
                tdb.append("  ").append(line).append('\n');
            img.append("tile=").append(tile[0]).append('\n');
        }
        write(new File(overview + ".tdb"), tdb.toString());
        write(new File(overview + ".img"), img.toString());
        System.out.println("mkgmap (stand-in): " + overview + ".img, " + overview + ".tdb");
    }

    /** gmapsupp.img: a text index of the files followed by their bytes. */
    private void writeGmapsupp(List<File> images) throws IOException {
        try (OutputStream os = new FileOutputStream("gmapsupp.img")) {
            StringBuilder head = new StringBuilder("MKGMAP-STUB GMAPSUPP 1\n");
            head.append("family-id=").append(options.getOrDefault("family-id", "6324")).append('\n');
            head.append("product-id=").append(options.getOrDefault("product-id", "1")).append('\n');
            head.append("family-name=").append(options.getOrDefault("family-name", "OSM map")).append('\n');
            head.append("description=").append(options.getOrDefault("description", "OSM map")).append('\n');
            List<byte[]> contents = new ArrayList<>();
            for (File image : images) {
                byte[] data = Files.readAllBytes(image.toPath());
                head.append("file=").append(image.getName()).append(' ').append(data.length).append('\n');
                contents.add(data);
            }
            head.append("--\n");
            os.write(head.toString().getBytes(StandardCharsets.UTF_8));
            for (byte[] data : contents)
                os.write(data);
        }
        System.out.println("mkgmap (stand-in): gmapsupp.img with " + images.size() + " files");
    }

    // ---------------------------------------------------------------- TYP

    /** Compiles a TYP source: writes its ids and the types of its sections as <name>.typ. */
    private void compileTyp(File source) throws IOException {
        String fid = options.get("family-id");
        String pid = null;
        List<String> types = new ArrayList<>();
        String section = "";
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).toLowerCase();
            } else if (eq > 0) {
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                if (section.equals("_id") && key.equals("fid") && fid == null)
                    fid = value;
                else if (section.equals("_id") && key.equals("productcode"))
                    pid = value;
                else if (key.equals("type"))
                    types.add(section.substring(1) + " " + value);
            }
        }
        String name = source.getName();
        name = name.substring(0, name.length() - 4);
        StringBuilder typ = new StringBuilder("MKGMAP-STUB TYP 1\n");
        typ.append("family-id=").append(fid).append('\n');
        typ.append("product-id=").append(pid).append('\n');
        for (String type : types)
            typ.append("type=").append(type).append('\n');
        write(new File(name + ".typ"), typ.toString());
        System.out.println("mkgmap (stand-in): " + source.getName() + " -> " + name + ".typ");
    }

    // ---------------------------------------------------------------- helpers

    private static void checkPath(String option, String path) throws StubError {
        if (path != null && !new File(path).exists())
            throw new StubError(option + " not found: " + path);
    }

    /** Counts the .hgt files below the --dem folders; a folder that is missing is an error. */
    private static int countDem(String dem) throws StubError {
        if (dem == null)
            return 0;
        int count = 0;
        for (String path : dem.split(",")) {
            File dir = new File(path.trim());
            if (!dir.exists())
                throw new StubError("dem not found: " + dir.getPath());
            count += countHgt(dir);
        }
        return count;
    }

    private static int countHgt(File file) {
        if (file.isFile())
            return file.getName().toLowerCase().endsWith(".hgt") || file.getName().endsWith(".zip") ? 1 : 0;
        int count = 0;
        File[] list = file.listFiles();
        if (list != null)
            for (File f : list)
                count += countHgt(f);
        return count;
    }

    private static void write(File file, String text) throws IOException {
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
            out.print(text);
        }
    }

    // ---------------------------------------------------------------- style

    /** The rules of an mkgmap style folder (points, lines, polygons), as far as the counts need them. */
    static class Style {
        /** One rule: conditions key=value (value * for any) joined by &amp;, and the Garmin type. */
        static class Rule {
            final List<String[]> conditions = new ArrayList<>();
            String type;

            boolean matches(Map<String, String> tags) {
                for (String[] c : conditions) {
                    String v = tags.get(c[0]);
                    if (v == null || !c[1].equals("*") && !c[1].equals(v))
                        return false;
                }
                return true;
            }
        }

        final Map<String, List<Rule>> rules = new LinkedHashMap<>();

        static Style load(String path) throws StubError, IOException {
            Style style = new Style();
            if (path == null)
                return style;
            File dir = new File(path);
            if (!dir.isDirectory())
                throw new StubError("style-file not found: " + path);
            for (String kind : new String[] { "points", "lines", "polygons" }) {
                List<Rule> list = new ArrayList<>();
                File file = new File(dir, kind);
                if (file.isFile())
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                        parseRule(file, line, list);
                style.rules.put(kind, list);
            }
            return style;
        }

        private static void parseRule(File file, String line, List<Rule> list) throws StubError {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                return;
            int open = line.lastIndexOf('[');
            int close = line.lastIndexOf(']');
            if (open < 0 || close < open)
                throw new StubError(file.getName() + ": rule without [type]: " + line);
            Rule rule = new Rule();
            String[] element = line.substring(open + 1, close).trim().split("\\s+");
            rule.type = element[0];
            if (!rule.type.startsWith("0x"))
                throw new StubError(file.getName() + ": bad type in " + line);
            String cond = line.substring(0, open);
            int brace = cond.indexOf('{');
            if (brace >= 0)
                cond = cond.substring(0, brace);
            // Only key=value conditions joined by & are understood. Other operators of mkgmap's
            // style language, such as |, !=, ~ or parentheses, are not interpreted: such a line
            // either ends the run for want of = or is split as plain key=value, with the operator
            // left inside the key or value.
            for (String part : cond.split("&")) {
                int eq = part.indexOf('=');
                if (eq <= 0)
                    throw new StubError(file.getName() + ": bad condition in " + line);
                String key = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'")
                        || value.startsWith("\"") && value.endsWith("\"")))
                    value = value.substring(1, value.length() - 1);
                rule.conditions.add(new String[] { key, value });
            }
            list.add(rule);
        }

        /** @return the type of the first rule of the kind that matches, null if none */
        String match(String kind, Map<String, String> tags) {
            List<Rule> list = rules.get(kind);
            // Only the first matching rule counts, because anything after the type inside the
            // brackets is dropped; in mkgmap a rule ending in continue lets later rules add
            // further objects for the same element.
            if (list != null && !tags.isEmpty())
                for (Rule rule : list)
                    if (rule.matches(tags))
                        return rule.type;
            return null;
        }
    }

    // ---------------------------------------------------------------- OSM input

    /** Counts the elements and tags of an OSM file and what the style makes of them. */
    static class OsmCount {
        private final Style style;
        long nodes, ways, relations, tags;
        long points, lines, polygons;
        final Map<String, Long> types = new TreeMap<>();

        OsmCount(Style style) {
            this.style = style;
        }

        void node(Map<String, String> t) {
            nodes++;
            tags += t.size();
            String type = style.match("points", t);
            if (type != null) {
                points++;
                types.merge("point " + type, 1L, Long::sum);
            }
        }

        void way(boolean closed, Map<String, String> t) {
            ways++;
            tags += t.size();
            String type = closed ? style.match("polygons", t) : null;
            if (type != null) {
                polygons++;
                types.merge("polygon " + type, 1L, Long::sum);
            } else if ((type = style.match("lines", t)) != null) {
                lines++;
                types.merge("line " + type, 1L, Long::sum);
            }
        }

        void relation(Map<String, String> t) {
            relations++;
            tags += t.size();
            // Only relations with type=multipolygon are styled, and only as polygons; the
            // relations file of an mkgmap style, which mkgmap uses for other relation types such
            // as routes, is never read.
            String type = "multipolygon".equals(t.get("type")) ? style.match("polygons", t) : null;
            if (type != null) {
                polygons++;
                types.merge("polygon " + type, 1L, Long::sum);
            }
        }

        String summary() {
            StringBuilder sb = new StringBuilder();
            sb.append("nodes=").append(nodes).append('\n');
            sb.append("ways=").append(ways).append('\n');
            sb.append("relations=").append(relations).append('\n');
            sb.append("tags=").append(tags).append('\n');
            sb.append("points=").append(points).append('\n');
            sb.append("lines=").append(lines).append('\n');
            sb.append("polygons=").append(polygons).append('\n');
            for (Map.Entry<String, Long> e : types.entrySet())
                sb.append("type ").append(e.getKey()).append('=').append(e.getValue()).append('\n');
            return sb.toString();
        }

        /** Reads a PBF file (Map Composer gives mkgmap PBF files only). */
        void read(File file) throws IOException {
            BinaryParser parser = new BinaryParser() {
                @Override
                protected void parseRelations(List<Osmformat.Relation> rels) {
                    for (Osmformat.Relation r : rels)
                        relation(tags(r.getKeysList(), r.getValsList()));
                }

                @Override
                protected void parseDense(Osmformat.DenseNodes dense) {
                    int kv = 0;
                    for (int i = 0; i < dense.getIdCount(); i++) {
                        Map<String, String> t = new LinkedHashMap<>();
                        if (dense.getKeysValsCount() > 0) {
                            while (dense.getKeysVals(kv) != 0) {
                                t.put(getStringById(dense.getKeysVals(kv)), getStringById(dense.getKeysVals(kv + 1)));
                                kv += 2;
                            }
                            kv++;
                        }
                        node(t);
                    }
                }

                @Override
                protected void parseNodes(List<Osmformat.Node> list) {
                    for (Osmformat.Node n : list)
                        node(tags(n.getKeysList(), n.getValsList()));
                }

                @Override
                protected void parseWays(List<Osmformat.Way> list) {
                    for (Osmformat.Way w : list) {
                        long first = 0, ref = 0;
                        for (int i = 0; i < w.getRefsCount(); i++) {
                            ref += w.getRefs(i);
                            if (i == 0)
                                first = ref;
                        }
                        way(w.getRefsCount() > 2 && first == ref, tags(w.getKeysList(), w.getValsList()));
                    }
                }

                @Override
                protected void parse(Osmformat.HeaderBlock header) {
                    // the header carries nothing the counts need
                }

                @Override
                public void complete() {
                    // counted while parsing
                }

                private Map<String, String> tags(List<Integer> keys, List<Integer> vals) {
                    Map<String, String> t = new LinkedHashMap<>();
                    for (int i = 0; i < keys.size(); i++)
                        t.put(getStringById(keys.get(i)), getStringById(vals.get(i)));
                    return t;
                }
            };
            try (InputStream in = new FileInputStream(file)) {
                new BlockInputStream(in, parser).process();
            }
        }
    }
}
