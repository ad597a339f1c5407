/*
 * Turns the regions of a profile into a Garmin map by running a fixed pipeline from generate:
 * segment calculation, splitting and layer sorting of OSM data per segment, an options file and an
 * mkgmap run, a TYP file, and then optional Basecamp install, device upload, gmapsupp builds and
 * zip export. Each step returns a boolean, and later steps run only while that flag stays true.
 * Timestamps of region data, segment data, contour and Garmin files decide which steps can be
 * skipped. The images list passed down from generate is edited along the way so that in the end it
 * names the per-segment Garmin input files for mkgmap. The style and contour helpers are created
 * anew on every generate call and are shared by the private steps.
 */
package nop.osmc.generator.garmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.NDSC;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldIcon;
import nop.ndsc.view.Condition;
import nop.net.Downloader;
import nop.osm.Divider;
import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osm.OSMNode;
import nop.osm.OSMOutputFile;
import nop.osm.OSMRelation;
import nop.osm.OSMSplitter;
import nop.osm.OSMWay;
import nop.osm.Segment;
import nop.osm.nodeindex.NodeIndex;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.garmin.Level;
import nop.osmc.edit.garmin.SubMap;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerType;
import nop.osmc.generator.IDGenerator;
import nop.osmc.generator.InfoDialog;
import nop.osmc.generator.Mapper;
import nop.osmc.generator.contour.DemArea;
import nop.zip.Zip;

public class GarminMapper {
    private final static String STYLE_NAME = "mapstyle";
    private final static String PRECOMPILED_SEA_FILE = "sea.zip";

    /**
     * Update levels returned by checkUpdate, ordered so that a test of updateLevel >= MERGE also
     * covers SPLIT.
     */
    private final static int NONE = 0;
    private final static int MERGE = 1;
    private final static int SPLIT = 2;

    private ContourMapper contour;
    private StyleMapper style;

    public final static int UNCHECKED = 0;
    public final static int NOT_INSTALLED = 1;
    public final static int MS32BIT = 2;
    public final static int MS64BIT = 3;

    private GarminInstall garminInstall = GarminInstall.getInstance();
    /**
     * Read from the configuration in splitData just before sortLayers and used there to keep the
     * progress dialog hidden.
     */
    private boolean silentSort;

    /**
     * Steps run in a fixed order because each one consumes files written by the one before it:
     * segments before splitting, split data before mkgmap, map images before the TYP, install and
     * upload. Nothing after segment calculation runs when p.composeMap is empty.
     */
    public boolean generate(MapComposer cmp, ArrayList<String> imagesIn, Profile p) {
        Log.log(1, "Creating map");

        /* work on a copy so that the list of the caller stays unchanged
         */
        ArrayList<String> images = new ArrayList<String>(imagesIn);

        boolean ok = true;

        style = new StyleMapper();
        contour = new ContourMapper();

        ok = calculateSegments(cmp, p);

        if (ok && !p.composeMap.isEmpty()) {
            if (ok)
                ok = splitData(cmp, images, p);

            if (ok)
                if (ok = composeMap(images, p, cmp)) {
                    if (ok) {
                        cmp.setText("Typfile erzeugen");
                        ok = generateTypFile(p);
                    }
                    // Runs whenever composeMap succeeded, whatever the TYP result was; the steps
                    // after it check ok again.
                    if (p.baseCamp) {
                        cmp.setText("Installation in Basecamp");
                        if (NDSC.config.isTrue("clearCache", false))
                            garminInstall.killTileCache();
                        garminInstall.installMapSource(p);
                    }

                    if (ok)
                        ok = uploadMap(cmp, p);
                    if (ok && NDSC.config.isTrue("cleanup", false))
                        ok = removeSplitFiles(p);

                    if (ok && NDSC.config.isTrue("cleanupContours", false))
                        ok = removeContourFiles(p);
                }
        }
        return ok;
    }

    /**
     * Deletes the per-segment split data and sorted Garmin input files; only reached when cleanup
     * is configured and everything before it succeeded.
     */
    private boolean removeSplitFiles(Profile p) {
        p.getSegments().forEach(segment -> {
            segment.getDataFile().delete();
            segment.getGarminFile().delete();
        });
        return true;
    }

    private boolean removeContourFiles(Profile p) {
        p.getSegments().forEach(segment -> segment.getContourFile().delete());
        return true;
    }

    /**
     * For each region, builds a density map when contours are wanted, then recomputes segments if
     * the profile forces it or the segment table has no rows for that region. The filter on
     * MapComposer.sg stays set to the last region, and NDSC.save persists the new segments only
     * when every region succeeded.
     */
    private boolean calculateSegments(MapComposer cmp, Profile p) {
        boolean ok = true;
        for (Region reg : p.getRegions()) {

            if (!p.garminContour.isEmpty())
                ok = contour.createDensityMap(cmp, reg, p);

            if (ok) {
                MapComposer.sg.setFilter("region", reg.id);
                if (p.createSegments || MapComposer.sg.size() == 0) {
                    cmp.setText("Ermittle Segmentaufteilung für " + reg.name);
                    ok = prepareSegments(reg, p);
                }
            }
        }

        if (ok)
            NDSC.save();
        return ok;
    }

    /**
     * For each region: create contours, delete leftover segment files, split the region data into
     * segment files if needed, sort layers into Garmin input files, and swap the file names in
     * images. A region without segments or without a data file stops the whole run with false.
     */
    private boolean splitData(MapComposer cmp, ArrayList<String> images, Profile p) {
        boolean ok = true;
        for (Region reg : p.getRegions()) {
            ArrayList<Segment> segments = reg.getSegments();
            if (segments == null) {
                Log.error("No map segments calculated");
                return false;
            }

            if (!p.garminContour.isEmpty()) {
                // Deletes files of this region that match the suffix but no longer belong to a
                // current segment, so that stale tiles from an earlier segmentation are not fed to
                // mkgmap.
                removeObsoleteStructure(Dir.getIntermediateFile(""), segments, reg.name, "_contour.osm");
                contour.createContour(reg, cmp, segments, images, p);
            }

            Log.log(1, "Splitting region " + reg.name);
            cmp.setText("Teile Daten für " + reg.name);
            removeObsoleteStructure(Dir.getIntermediateFile(""), segments, reg.name, "_data.osm");
            removeObsoleteStructure(Dir.getIntermediateFile(""), segments, reg.name, "_data.pbf");

            removeObsoleteStructure(Dir.getDataFile(""), segments, reg.name, "_garmin.osm.gz");
            removeObsoleteStructure(Dir.getDataFile(""), segments, reg.name, "_garmin.pbf");

            File data = reg.getDataFile();

            if (data.exists()) {
                // With Job.ALWAYS, a region whose files are all current is still split and sorted
                // again, because NONE is raised to SPLIT.
                int updateLevel = checkUpdate(segments, data);
                if (updateLevel == NONE && p.composeMap.equals(Profile.Job.ALWAYS))
                    updateLevel = SPLIT;

                // ID generation for new geometry is bracketed by start and end, and end runs even
                // when splitting or sorting failed.
                IDGenerator.get().start(IDGenerator.GEOMETRY);

                if (updateLevel == SPLIT) {
                    try {
                        // The node index of the region gives the splitter node positions; it is
                        // loaded before splitting and closed afterwards, but only on the success
                        // path.
                        NodeIndex index = new NodeIndex(reg.getNodeCache(), (int) p.cacheSize);
                        index.load();
                        File[] fileList = new File[1];
                        fileList[0] = data;
                        OSMSplitter splitter = new OSMSplitter(fileList, index);

                        long start = System.currentTimeMillis();
                        ok = splitter.splitInto(segments, p);
                        System.out.println("Time for splitting "+(System.currentTimeMillis() - start) / 1000+ " sec");
                        index.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        ok = false;
                    }
                }

                if (ok && updateLevel >= MERGE) {
                    loadMultipolyWays(reg);

                    silentSort = NDSC.config.isTrue("silentSort", false);
                    long start = System.currentTimeMillis();

                    ok = sortLayers(cmp, reg, segments);

                    System.out.println("Time for sorting "+(System.currentTimeMillis() - start) / 1000+ " sec");
                }

                IDGenerator.get().end(IDGenerator.GEOMETRY);

                // The region file and the intermediate segment data and contour names leave the
                // list, and each segment's Garmin file is added once, so mkgmap later gets only
                // the sorted files as input.
                if (ok) {
                    images.remove(reg.getDataFile().getName());
                    for (Segment segment : segments) {
                        images.remove(segment.getDataFile().getName());
                        images.remove(segment.getContourFile().getName());

                        String name = segment.getGarminFile().getName();
                        if (!images.contains(name))
                            images.add(name);
                        else
                            System.out.println("image already present " + name);
                    }
                }
            } else {
                Log.error("no data file for region " + reg.name);
                return false;
            }
        }
        return ok;
    }

    /**
     * The density table is made read-only while the divider loads it and is made editable again
     * afterwards; node information is then loaded and segments created, and each step runs only if
     * the one before it succeeded.
     */
    private boolean prepareSegments(Region reg, Profile p) {
        Divider divide = new Divider(reg, Mapper.MAX_NODE_ID);
        MapComposer.dn.setEditable(false);
        boolean ok = divide.loadDensityMap(p);
        MapComposer.dn.setEditable(true);
        if (ok) {
            ok = divide.loadNodeInformation();
            if (ok)
                ok = divide.createSegments(p);
        }
        return ok;
    }

    /**
     * Returns SPLIT when any segment data file is missing or older than the region data, otherwise
     * MERGE when any Garmin file is missing, older than the region data or older than an existing
     * contour file, else NONE. For example, data at time 100 and every segment file at 120, with
     * one Garmin file at 90, gives MERGE.
     */
    private int checkUpdate(ArrayList<Segment> segments, File data) {
        long dataDate = data.lastModified();
        for (Segment segment : segments) {
            File file = segment.getDataFile();
            if (!file.exists() || file.lastModified() < dataDate)
                return SPLIT;
        }
        for (Segment segment : segments) {
            File fileOut = segment.getGarminFile();
            File fileCont = segment.getContourFile();
             if (!fileOut.exists() || fileOut.lastModified() < data.lastModified()
                     || fileCont.exists()&& fileOut.lastModified() < fileCont.lastModified()) {
                return MERGE;
            }
        }
        return NONE;
    }

    /**
     * Reads the region's relation file and collects the refs of type-1 members with role outer or
     * inner from multipolygon relations. A missing file yields an empty set, and other relation
     * types are only logged.
     */
    private Set<Long> loadMultipolyWays(Region reg) {
        HashSet<Long> polyWays = new HashSet<>();
        try {
            OSMInputFile in = new OSMInputFile(reg.getRelationFile());

            OSMRelation relation = null;
            while ((relation = (OSMRelation) in.getNext()) != null) {
                if (!relation.tagEquals("type", "multipolygon")) {
                    Log.error("other relation found " + relation.getUniqueId());
                    continue;
                }

                ArrayList<OSMRelation.Member> parts = relation.getMembers();
                for (int i = 0; i < parts.size(); i++) {
                    OSMRelation.Member member = parts.get(i);
                    if (member.isType(1)) {
                        if (member.getRole().equals("outer") || member.getRole().equals("inner")) {
                            polyWays.add(member.getRef());
                        }
                    }
                }
            }
            in.close();
        } catch (FileNotFoundException fx) {
            Log.log(2, "No relations found.");
        } catch (Exception ex) {
            Log.log("reading multipoly relations", ex);
        }
        return polyWays;
    }

    /**
     * Distributes the elements of each segment file into GarminLayer buckets and writes them back
     * out in bucket order. The order is point layers, the catch-all dump, the table layers in
     * table order, and the relations bucket last. Foreground and addition layers get no bucket,
     * and tunnel and bridge layers are also remembered for tag-based routing.
     */
    private boolean sortLayers(MapComposer cmp, Region reg, ArrayList<Segment> segments) {
        Log.log(1, "Sorting region " + reg.name);

        InfoDialog pd = new InfoDialog(NDSC.getMain());

        HashMap<String, GarminLayer> lookup = new HashMap<String, GarminLayer>(100);
        ArrayList<GarminLayer> layers = new ArrayList<GarminLayer>();

        ArrayList<GarminLayer> nodeLayers = new ArrayList<GarminLayer>();
        GarminLayer tunnels = null;
        GarminLayer bridges = null;

        GarminLayer dump = new GarminLayer(LayerType.POLYGON);
        layers.add(dump);

        Layer layer = MapComposer.la.goTop();
        while (!MapComposer.la.eof()) {
            GarminLayer gl = new GarminLayer(layer);
            switch (gl.getType()) {
            case LayerType.POINT:
                nodeLayers.add(gl);
                lookup.put(Long.toString(layer.id), gl);
                break;
            case LayerType.FOREGROUND:
            case LayerType.ADDITION:
                break;
            case LayerType.TUNNEL:
                tunnels = gl;
                layers.add(gl);
                lookup.put(Long.toString(layer.id), gl);
                break;
            case LayerType.BRIDGE:
                bridges = gl;
                layers.add(gl);
                lookup.put(Long.toString(layer.id), gl);
                break;
            default:
                layers.add(gl);
                lookup.put(Long.toString(layer.id), gl);
                break;
            }
            layer = MapComposer.la.skip();
        }
        GarminLayer relations = new GarminLayer(LayerType.POLYGON);
        layers.add(relations);
        // Inserting the point layers at index 0 puts them ahead of dump, so points are written
        // first.
        layers.addAll(0, nodeLayers);

        try {
            int cnt = 1;
            for (Segment segment : segments) {
                cmp.setText("Sortiere Ebenen für " + reg.name + " " + cnt + "/" + segments.size());

                File inFile = segment.getDataFile();
                File outFile = segment.getGarminFile();
                // A segment is skipped when its output is newer than both its input and its
                // contour file. A contour file that does not exist has a lastModified of 0, so it
                // never blocks the skip.
                if (outFile.exists() && inFile.lastModified() < outFile.lastModified()
                        && segment.getContourFile().lastModified() < outFile.lastModified()) {
                    Log.log(2, "Skipping existing and current output file: " + outFile.getName());
                    cnt++;
                    continue;
                }
                pd.reset();
                if (!silentSort)
                    pd.setVisible(true);

                // Buckets are reused for each segment, so they must be emptied before the next
                // file is read.
                for (GarminLayer garminLayer : layers)
                    garminLayer.clear();
                OSMInputFile in = new OSMInputFile(inFile);
                OSMOutputFile out = new OSMOutputFile(outFile, 3);
                out.write(segment.getBounds());

                OSMElement item = null;
                while ((item = in.getNext()) != null) {
                    pd.count(item.getType());

                    // Type-0 elements without tags are streamed straight to the output and are
                    // never buffered; everything else waits in a bucket until the whole input has
                    // been read.
                    if (item.isType(0) && !item.hasTags()) {
                        out.write(item);
                        out.commit();
                    } else {
                        if (item.isType(1)) {
                            String value = item.getTag("bridge");
                            // A tag value passes when it occurs inside the text "yes,true", so yes
                            // and true both send the type-1 element to the bridge or tunnel
                            // bucket, if such a layer exists, ahead of any render_layer tag.
                            if (value != null && "yes,true".indexOf(value) >= 0 && bridges != null) {
                                bridges.add(item);
                                continue;
                            }

                            value = item.getTag("tunnel");
                            if (value != null && "yes,true".indexOf(value) >= 0 && tunnels != null) {
                                tunnels.add(item);
                                continue;
                            }
                        }

                        // render_layer carries a layer id as a string, matching the keys put into
                        // lookup. The tag is removed before buffering, so it never reaches the
                        // output. Elements without it go to relations if they are type 2, else to
                        // dump.
                        String layerTag = item.getTag("render_layer");
                        if (layerTag != null) {
                            item.removeTag("render_layer");
                            GarminLayer garminLayer = lookup.get(layerTag);
                            if (garminLayer != null)
                                garminLayer.add(item);
                            else
                                Log.error("missing layer " + layerTag + " for " + item);
                        } else if (item.isType(2))
                            relations.add(item);
                        else
                            dump.add(item);

                    }
                }
                in.close();

                cmp.setText("Schreibe Ebenen für " + reg.name + " " + cnt++ + "/" + segments.size());
                // Order inside the output file: segment bounds, untagged type-0 elements, the
                // background rectangle, the layer contents with contours merged in, and finally
                // the region's multipolygon relations.
                createBackground(segment, out);

                pd.setVisible(false);

                writeLayers(layers, segment, out);
                mergeRelations(out, reg);

                out.close();
            }
            return true;
        } catch (Exception ex) {
            Log.log("sorting layers", ex);
            return false;
        }
    }

    /**
     * Appends the region-wide relation file to the segment output when it exists; a failure is
     * only logged, so the segment is still counted as written.
     */
    private void mergeRelations(OSMOutputFile out, Region reg) {
        File relationFile = reg.getRelationFile();
        if (!relationFile.exists())
            return;
        try {
            out.merge(relationFile);
        } catch (Exception ex) {
            Log.log("transferring multipoly relations", ex);
        }
    }

    /**
     * Merges the segment's contour file just before the first layer whose type is above POLYGON,
     * so contour lines end up after all polygon layers. If no layer has such a type, the contour
     * file is not merged.
     */
    private void writeLayers(ArrayList<GarminLayer> layers, Segment segment, OSMOutputFile out)
            throws IOException, XMLStreamException, InterruptedException {
        boolean contourDone = false;
        Iterator<GarminLayer> iter = layers.iterator();
        while (iter.hasNext()) {
            GarminLayer layer = iter.next();
            if (!contourDone && layer.getType() > LayerType.POLYGON) {
                out.merge(segment.getContourFile());
                contourDone = true;
            }
            layer.write(out);
        }
    }

    /**
     * Builds a four-node way over the segment bounds in the corner order (latMin,lonMin),
     * (latMin,lonMax), (latMax,lonMax), (latMax,lonMin). It is tagged as map background, and its
     * nodes are written before the way that refers to them.
     */
    private void createBackground(Segment segment, OSMOutputFile out) throws XMLStreamException, InterruptedException {
        OSMNode[] corner = new OSMNode[4];
        corner[0] = new OSMNode(segment.getLatMin(), segment.getLonMin());
        corner[1] = new OSMNode(segment.getLatMin(), segment.getLonMax());
        corner[2] = new OSMNode(segment.getLatMax(), segment.getLonMax());
        corner[3] = new OSMNode(segment.getLatMax(), segment.getLonMin());

        OSMWay back = new OSMWay(corner);
        back.setTag("map_overlay", "map_background");

        for (OSMNode node : corner)
            out.write(node);
        out.write(back);
        out.commit();
    }

    private boolean composeMap(ArrayList<String> images, Profile p, MapComposer cmp) {
        // skip composing when the overview map is newer than all images
        File overview = Dir.getGarminFile(p.getTypImage() + ".img");
        // With Job.NEEDED, composing is skipped when the overview image is newer than every input
        // image. Job.ALWAYS or a missing overview always rebuilds.
        if (overview.exists() && p.composeMap.equals(Profile.Job.NEEDED)) {
            boolean newData = false;
            for (String image : images) {
                if (Dir.getDataFile(image).lastModified() > overview.lastModified()) {
                    newData = true;
                    break;
                }
            }
            if (!newData)
                return true;
        }

        // Old images, TDB and TYP files of this map, overlays included, are deleted first, so the
        // existence checks after the mkgmap run prove that the files are new.
        File[] kills = getMapFiles(p, true);
        for (File kill : kills)
            kill.delete();
        boolean ok = true;

        if (p.coastlines) {
            File seaFile = Dir.getInputFile(PRECOMPILED_SEA_FILE);

            boolean downloadSea = !seaFile.exists();
            // The cast to long keeps the 30-day limit from overflowing: 30*24*3600*1000 is
            // 2,592,000,000, which is above the int maximum of 2,147,483,647.
            if (!downloadSea && seaFile.lastModified() < System.currentTimeMillis() - (long)30*24*3600*1000) {
                try {
                    URL conUrl = new URL(NDSC.config.get("seaUrl", SeaDownloadJob.SEA_URL));
                    URLConnection conn = conUrl.openConnection();
                    long date = conn.getLastModified();
                    conn.getInputStream().close();

                    // getLastModified returns 0 when the server gives no date, and the check for
                    // date > 0 keeps such a reply from forcing a download.
                    if (date > 0 && date > seaFile.lastModified())
                        downloadSea = true;
                } catch (IOException ex) {
                    Log.log("Checking for new sea file.", ex);
                }
            }
            if (downloadSea) {
                cmp.setText("Vorbereitete Meeresflächen werden heruntergeladen.");
                Downloader downloader = new Downloader(1);
                downloader.start(new SeaDownloadJob());
                downloader.complete();
                // After a download, the map is built only if the sea file now exists.
                ok = seaFile.exists();
            }
        }

        // options may contain sea.zip entry
        File options = null;
        if (ok) {
            options = Dir.getDataFile("osmc_options");
            ok = createOptions(p, options, images);
        }

        if (ok) {
            Log.log(2, "Calling mkgmap to create map");

            boolean isRouting = NDSC.config.isTrue("routing", false);
            // Hill shading needs both the profile flag and contours not turned off, and it is
            // dropped with an error message when the DEM source cannot shade.
            boolean isShaded = p.hillShading && !p.garminContour.equals(Profile.Job.OFF);

            if (isShaded && !DemArea.supportsShading()) {
                Log.error("Schummerung für Höhendaten von CIAT/CGIAR nicht unterstützt. Andere DEM Datenquelle wählen.");
                isShaded = false;
            }

            // Disabled options leave null entries in this array, which is then handed to
            // Mapper.appendFiles. The heap setting is at least 512 MB even when javaMaxMem is set
            // lower.
            String[] cmdIn = { "java", "-Xmx" + Math.max(512, NDSC.config.getInt("javaMaxMem", 512)) + "M", "-jar",
                    Mapper.getApplication("mkgmapPath"), "--tdbfile",
                    "--preserve-element-order",
                    isShaded ? "--dem=" + DemArea.getPath() : null,
                    isShaded ? "--dem-dists=" + DemArea.getDemResolutions() : null,
                    isRouting ? "--route" : null,
                    isRouting ? "--remove-short-arcs" : null,
                    "-c", options.getPath() };

            String[] cmd = Mapper.appendFiles(cmdIn, null);

            cmp.setText("Garmin Karte wird zusammengestellt.");

            // The tracker runs on its own thread for the duration of the blocking mkgmap call and
            // is stopped afterwards.
            ImageTracker tracker = new ImageTracker(images, Long.toString(p.imageName), cmp);
            (new Thread(tracker)).start();

            Mapper.logComment("Build the garmin maps");

            ok = Mapper.execute("mkgmap", cmd, Dir.getGarminFile(""), true);

            tracker.stop();
        }

        if (ok) {
            File file = Dir.getGarminFile(p.getTypImage() + ".img");
            // The overview image must exist and be newer than the options file, which proves that
            // this run wrote it. Each input image number i must yield imageName followed by i
            // formatted by NopUtil.formatInt to width 4, plus .img.
            if (!file.exists() || file.lastModified() < options.lastModified()) {
                Log.error("No overview map found.");
                ok = false;
            }
            int i = 1;
            for (String image : images) {
                file = Dir.getGarminFile(Long.toString(p.imageName) + NopUtil.formatInt(i, 4) + ".img");
                if (!file.exists()) {
                    Log.error("Map creation failed for " + image + " -> " + file.getName());
                    ok = false;
                }
                i++;
            }
        }
        return ok;
    }

    private static String[] MONTHS = { "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
            "September", "Oktober", "November", "Dezember" };

    private boolean createOptions(Profile p, File options, ArrayList<String> images) {
        boolean ok = true;
        try {
            PrintWriter out = new PrintWriter(options);
            out.print("mapname=");
            out.println(p.getMapImage());
            out.print("overview-mapname=");
            out.println(p.getTypImage());

            out.print("overview-mapnumber=");
            out.println(p.getTypImage());

            out.print("overview-levels=0:");
            // The zoom of the bottom row of the level table becomes the single overview level 0.
            Level level = MapComposer.lv.goBottom();
            out.println(level.zoom);

            out.print("family-name=");
            out.println(p.familyName);
            out.print("series-name=");
            out.println(p.familyName);
            out.print("description=");
            out.println(p.mapDescription);
            out.print("family-id=");
            out.println(p.familyId);
            out.print("product-id=");
            out.println(p.productCode);

            out.print("copyright-message=");
            out.println(getCopyrightMessage(p));

            out.print("style-file=");

            File ruleFile = Dir.getDataFile(STYLE_NAME);
            out.println(ruleFile.getPath());
            Log.log(2, "Generating style in " + ruleFile);

            ok = style.generate(ruleFile, p);

            StringBuilder lvl = new StringBuilder();
            // Up to 8 levels are written as level:zoom pairs in table order. With more, the levels
            // line is left out and only an error is logged; ok stays unchanged.
            if (MapComposer.lv.size() <= 8) {
                level = MapComposer.lv.goTop();
                while (!MapComposer.lv.eof()) {
                    if (lvl.length() == 0)
                        lvl.append("levels=");
                    else
                        lvl.append(",");
                    lvl.append(level.level);
                    lvl.append(":");
                    lvl.append(level.zoom);
                    level = MapComposer.lv.skip();
                }
                out.println(lvl);
            } else
                Log.error("Too many levels - maximum is 8");

            if (p.coastlines) {
                out.print("precomp-sea=");
                out.println(Dir.getInputFile(PRECOMPILED_SEA_FILE));
            }

            File optFile = new File(p.options);
            if (optFile.exists()) {
                BufferedReader in = new BufferedReader(new FileReader(optFile));
                String line = in.readLine();
                while (line != null) {
                    out.println(line);
                    line = in.readLine();

                }
                in.close();
                // Input files are listed only when the profile's option file exists, since
                // otherwise ok becomes false anyway.
                for (int i = 0; i < images.size(); i++) {
                    out.print("input-file=");
                    out.println(Dir.getDataFile(images.get(i)));
                }
            } else {
                Log.error("Option file not found: " + optFile.getPath());
                ok = false;
            }

            out.close();
            return ok;
        } catch (Exception ex) {
            Log.log("writing to " + options, ex);
            return false;
        }
    }

    /**
     * An empty profile text is replaced by a default. The first %M becomes the month name, a space
     * and the year: the year is inserted at pos first and the other two parts in front of it, so
     * all three read in order. The osm.org credit is always appended.
     */
    private String getCopyrightMessage(Profile p) {
        StringBuilder cr = new StringBuilder(p.copyrightMessage);
        if (cr.length() == 0)
            cr.append("Made with Map Composer");

        int pos = cr.indexOf("%M");
        if (pos >= 0) {
            Calendar cal = Calendar.getInstance();
            cr.delete(pos, pos + 2);
            cr.insert(pos, cal.get(Calendar.YEAR));
            cr.insert(pos, " ");
            cr.insert(pos, MONTHS[cal.get(Calendar.MONTH)]);
        }
        cr.append("   osm.org contributors");
        return cr.toString();
    }

    /**
     * Collects the map images of this profile, excluding names ending in 0000.img, plus the TYP
     * file, and sends them with sendmap when upload is on. For export or build it then makes
     * gmapsupp images, submaps first and the whole map last, and zips the results when exporting.
     */
    private boolean uploadMap(MapComposer cmp, Profile p) {
        File dir = Dir.getGarminFile("");
        final String prefix = Long.toString(p.imageName);
        File[] imageFiles = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".img") && name.startsWith(prefix) && !name.endsWith("0000.img");
            }
        });

        ArrayList<String> images = new ArrayList<String>();
        for (int i = 0; i < imageFiles.length; i++)
            images.add(imageFiles[i].getName());

        images.add(p.getTypImage() + ".typ");

        boolean ok = true;
        File garminDir = Dir.getGarminFile("");
        if (p.uploadMap) {
            cmp.setText("Lade Karte auf das Gerät");

            Mapper.logComment("Uploading map to device");

            String[] cmdIn = {Mapper.getApplication("sendmapPath")};
            String[] cmd = Mapper.appendFiles(cmdIn, images);
            ok = Mapper.execute("sendmap", cmd, garminDir, true);
        }

        if (ok && (p.exportMap || p.buildMap)) {
            MapComposer.sm.setFilter("profile", p.id);
            int borderCount = MapComposer.sm.size();
            if (borderCount > 0)
                ok = buildSubMaps(cmp, p, garminDir, null);

            // The whole-map build runs after the submaps because every build writes the same
            // gmapsupp.img; running it last leaves the full map in place for the zip and the
            // device.
            if (ok)
                ok = buildImage(cmp, "Gesamt", p, false, images, garminDir, null);

            if (ok && p.exportMap) {
                String name = p.familyName;
                if (p.productCode > 1)
                    name += "_" + p.productCode;
                File[] src = { Dir.getGarminFile("gmapsupp.img") };
                File dst = Dir.getWebFile(name + "_gmapsupp.zip");
                Zip img = new Zip(src);
                img.compress(dst);

                Zip map = new Zip(getMapFiles(p, false));
                map.compress(Dir.getWebFile(name + "_basecamp.zip"));
            }
        }
        return ok;
    }

    /**
     * Assigns each segment's Garmin tile to every submap whose outline it intersects, then builds
     * one gmapsupp per submap with its tiles and the TYP file. Each result is zipped for export or
     * else renamed to the submap's name before the next build overwrites it.
     */
    private boolean buildSubMaps(MapComposer cmp, Profile p, File garminDir, PrintWriter ass) {
        boolean ok = true;

        ArrayList<SubMap> borders = new ArrayList<SubMap>();
        ArrayList<ArrayList<String>> tiles = new ArrayList<ArrayList<String>>();

        SubMap submap = MapComposer.sm.goTop();
        while (!MapComposer.sm.eof()) {
            submap.readOutline();
            borders.add(submap);
            tiles.add(new ArrayList<String>());
            submap = MapComposer.sm.skip();
        }

        MapComposer.rg.clearFilter();

        int segCount = 0;

        StringBuffer nameBuf = new StringBuffer(NopUtil.formatInt(p.imageName, 4));
        for (Segment segment : p.getSegments()) {
            // The buffer keeps the 4-character image prefix and gets the running tile number
            // appended, matching the names mkgmap gave the tiles in input order.
            nameBuf.setLength(4);
            segCount++;
            nameBuf.append(NopUtil.formatInt(segCount, 4));
            nameBuf.append(".img");
            File file = Dir.getGarminFile(nameBuf.toString());

            // A missing or empty tile makes the result false but the loop goes on, so every
            // missing tile is logged before the submap builds are skipped.
            if (!file.exists() || file.length() <= 0) {
                Log.error("Garmin Datei für Kachel " + segment + " fehlt: " + file.getPath() + ". \n"
                        + "Commands.log auf Fehlermeldungen von mkgmap prüfen.");
                ok = false;
            } else {
                for (int i = 0; i < borders.size(); i++) {
                    if (borders.get(i).intersects(segment))
                        tiles.get(i).add(file.getName());
                }
            }
        }

        // now compose images for each border with matching tiles
        for (int i = 0; i < borders.size() && ok; i++) {
            ArrayList<String> images = tiles.get(i);
            // Submaps that touch no tile are skipped, so no gmapsupp is made for them.
            if (!images.isEmpty()) {
                images.add(p.getTypImage() + ".typ");
                ok = buildImage(cmp, borders.get(i).name, p, true, images, garminDir, ass);

                if (ok) {
                    if (p.exportMap) {
                        File[] src = { Dir.getGarminFile("gmapsupp.img") };
                        File dst = Dir.getWebFile(borders.get(i).name + "_gmapsupp.zip");
                        Zip img = new Zip(src);
                        img.compress(dst);
                    } else {
                        File imgFile = Dir.getGarminFile("gmapsupp.img");
                        File dst = Dir.getGarminFile(borders.get(i).name + "_gmapsupp.img");
                        dst.delete();
                        imgFile.renameTo(dst);
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Runs mkgmap in gmapsupp mode over the given images in the Garmin directory. For submaps the
     * title is appended to the description, so each device image can be told apart.
     */
    private boolean buildImage(MapComposer cmp, String title, Profile p, boolean subMap, ArrayList<String> images,
            File garminDir, PrintWriter ass) {
        cmp.setText("Erzeuge Image " + title);

        Mapper.logComment("Generating Garmin gmapsupp.img file " + title);

        String postfix = "";
        if (subMap)
            postfix = "_" + title;

        String[] cmdIn = { "java", "-Xmx" + Math.max(512, NDSC.config.getInt("javaMaxMem", 512)) + "M",
                "-jar", Mapper.getApplication("mkgmapPath"), "--gmapsupp",
                "--family-name=" + p.familyName, "--series-name=" + p.familyName, "--family-id=" + p.familyId,
                "--overview-mapname=" + p.getTypImage(), "--overview-mapnumber=" + p.getTypImage(),
                "--product-id=" + p.productCode, 
                "--description=\"" + p.mapDescription + postfix + "\"" };

        String[] cmd = Mapper.appendFiles(cmdIn, images);
        Mapper.logComment("Build the garmin maps");
        return Mapper.execute("mkgmap", cmd, garminDir, true);
    }

    /**
     * Lists files in the Garmin directory that start with the image name and end in .tdb, .img or
     * .typ; with withOverlays, names starting with ovm_ and the image name also match. Names are
     * lowercased before the test.
     */
    private File[] getMapFiles(Profile p, boolean withOverlays) {
        final String prefix = Long.toString(p.imageName);

        File dir = Dir.getGarminFile("");
        return dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                return ((name.startsWith(prefix) ||
                         withOverlays && name.startsWith("ovm_" + prefix)) &&
                         (name.endsWith(".tdb") ||
                          name.endsWith(".img") ||
                          name.endsWith(".typ")));
            }
        });
    }

    /**
     * Writes the TYP source text: an id section, the draw order of usable polygon items, then one
     * section for each customised item other than type ff. Points are written only with an icon
     * customisation and a loadable icon. Polygons and lines get colours for customisation 1 and an
     * icon bitmap otherwise. Returns null when the file cannot be opened.
     */
    private File generateTypDefinition(Profile p) {
        try {
            File dataFile = Dir.getDataFile(p.getTypImage() + ".txt");
            PrintStream out = new PrintStream(new FileOutputStream(dataFile), true, "UTF8");
            out.println("[_id]");
            out.print("ProductCode=");
            out.println(p.productCode);
            out.print("FID=");
            out.println(p.familyId);
            out.println("Codepage=1252");
            out.println("[End]");
            out.println();

            MapComposer.mi.clearFilter();
            MapComposer.mi.addFilter("usable", true);
            MapComposer.mi.addFilter("topo", TopoClass.POLYGON);
            out.println("[_drawOrder]");
            MapItem item = MapComposer.mi.goTop();
            while (!MapComposer.mi.eof()) {
                out.print("Type=0x");
                out.print(item.typeID);
                out.print(",");
                out.println(item.drawOrder);
                item = MapComposer.mi.skip();
            }
            out.println("[end]");
            out.println();

            XPMBitmap bitmap = null;

            MapComposer.mi.undoFilter();
            // Switches the item table from the draw-order selection to all items whose customize
            // value is not 0.
            MapComposer.mi.addFilter("customize", Condition.NOT_EQUAL, 0L);
            MapItem customItem = MapComposer.mi.goTop();
            while (!MapComposer.mi.eof()) {
                // extensions in customization are not allowed to be exported
                if (customItem.typeID.compareToIgnoreCase("ff") != 0) {
                    switch ((int) customItem.topo.getID()) {
                    case TopoClass.POINT:
                        if (customItem.customize.getID() == Customization.ICON) {
                            ImageIcon icon = getIcon(customItem.icon);
                            // A point with a missing icon gets no section at all, while polygon
                            // and line sections are still written, just without a bitmap.
                            if (icon != null) {
                                out.println("[_point]");
                                printHeader(out, customItem, true);
                                bitmap = new XPMBitmap(icon);
                                bitmap.print(out, 128);
                                out.println("[end]");
                            }
                        }
                        break;
                    case TopoClass.POLYGON:
                        out.println("[_polygon]");
                        printHeader(out, customItem, false);
                        if (customItem.customize.getID() == 1L)
                            printColors(out, customItem);
                        else {
                            ImageIcon icon = getIcon(customItem.icon);
                            if (icon != null) {
                                bitmap = new XPMBitmap(icon);
                                bitmap.print(out, 2);
                            }
                        }
                        out.println("[end]");
                        break;

                    case TopoClass.LINE:
                        out.println("[_line]");
                        printHeader(out, customItem, false);

                        if (customItem.customize.getID() == 1L) {
                            out.print("LineWidth=");
                            out.println(customItem.lineWidth);
                            out.print("BorderWidth=");
                            out.println(customItem.borderWidth);

                            printColors(out, customItem);
                        } else {
                            out.println("UseOrientation=Y");
                            ImageIcon icon = getIcon(customItem.icon);
                            if (icon != null) {
                                bitmap = new XPMBitmap(icon);
                                bitmap.print(out, 2);
                            }
                        }
                        out.println("[end]");
                        break;
                    }
                    out.println();
                }
                customItem = MapComposer.mi.skip();
            }
            out.close();
            return dataFile;
        } catch (FileNotFoundException ex) {
            Log.log("writing typ file input", ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            Log.log("writing typ file input", ex);
            return null;
        }
    }

    /**
     * An icon with width 0 or less counts as missing or damaged and gives null, so the callers
     * skip the bitmap.
     */
    private ImageIcon getIcon(String iconName) {
        ImageIcon icon = FieldIcon.getIcon(iconName);
        if (icon.getIconWidth() <= 0) {
            Log.error("Missing or damaged Icon " + iconName);
            return null;
        }
        return icon;
    }

    /**
     * Writes a two-colour XPM header of size 0 by 0 with the item's front colour as entry 1 and
     * its back colour as entry 2.
     */
    private void printColors(PrintStream out, MapItem item) {
        out.println("Xpm=\"0 0 2 1\"");
        out.print("\"1 c #");
        out.print(FieldColor.getColorValue(item.frontColor));
        out.println("\"");
        out.print("\"2 c #");
        out.print(FieldColor.getColorValue(item.backColor));
        out.println("\"");
    }

    /**
     * The string1 line is written only for a non-empty tooltip.
     */
    private void printHeader(PrintStream out, MapItem item, boolean extended) {
        out.print("Type=0x");
        out.println(item.getGarminID());
        if (item.tooltip.length() > 0) {
            out.print("string1=4,");
            out.println(item.tooltip);
        }
    }

    /**
     * Generates the TYP text file and compiles it with mkgmap into the Garmin directory, using the
     * profile's family id and the default_options file from the work directory. Returns false when
     * the text file could not be written.
     */
    public boolean generateTypFile(Profile p) {
        Log.log(2, "Create typ definition file");
        File typDef = generateTypDefinition(p);
        if (typDef != null) {
            Log.log(2, "Compile typ definition");

            String[] cmd = { "java", "-Xmx" + Math.max(512, NDSC.config.getInt("javaMaxMem", 512)) + "M",
                    "-jar", Mapper.getApplication("mkgmapPath"), "--family-id=" + p.familyId,
                    "--read-config=" + NDSC.getWorkDir() + "default_options",
                    typDef.getPath() };

            Mapper.logComment("Creating TYP file");
            return Mapper.execute("mkgmap", cmd, Dir.getGarminFile(""), true);
        } else
            return false;
    }

    /**
     * Deletes files in dir that start with prefix and end with postfix, are longer than prefix
     * plus postfix plus 9 characters, and do not match any current segment name plus postfix. For
     * prefix "alpen" (5) and postfix "_data.osm" (9), only names longer than 23 characters are
     * candidates, so a plain region-level file is kept.
     */
    private void removeObsoleteStructure(File dir, ArrayList<Segment> segments, final String prefix, final String postfix) {
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(postfix);
            }
        });

        HashSet<File> present = new HashSet<File>();
        int minLen = prefix.length() + postfix.length() + 9;
        for (int i = 0; i < files.length; i++)
            if (files[i].getName().length() > minLen)
                present.add(files[i]);

        for (Segment segment : segments) {
            File newFile = new File(dir, segment.getName() + postfix);
            if (present.contains(newFile))
                present.remove(newFile);
        }
        for (File file : present)
            file.delete();
    }

    /**
     * Standalone scan of a sample file that prints the route_marker value, or else the route_base
     * value, of every type-0 element that has one.
     */
    public static void main(String[] args) {
        try {
            OSMInputFile in = new OSMInputFile(new File("d:\\Maps\\Etrex\\sample_garmin.osm"));
            OSMElement item = null;
            while ((item = in.getNext()) != null) {
                String val = item.getTag("route_marker");
                if (val == null)
                    val = item.getTag("route_base");
                if (val != null && item.isType(0))
                    System.out.println(val);
            }
        } catch (Exception ex) {
            Log.log("", ex);
        }
    }
}
