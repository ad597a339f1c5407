/*
 * Reads the input files element by element and copies each node, way and relation into the output
 * file of every segment it belongs to. splitInto opens one output per segment and writes that
 * segment's bounds into it. It then passes each element to splitNode, splitWay or splitRelation,
 * which share per-segment presence indexes recording what each file already holds. Way node
 * positions come from the node index, or from the generated map for ids at or above
 * IDGenerator.LOCAL_ID, which splitNode fills; such nodes must therefore be read before the ways
 * that use them. Relations are matched against the presence indexes, so their members must come
 * earlier in the input.
 */
package nop.osm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.osm.nodeindex.NodeIndex;
import nop.osmc.edit.Profile;
import nop.osmc.generator.IDGenerator;
import nop.osmc.generator.Mapper;

/**
 * Verteilt die Daten einer Region auf die Dateien ihrer Segmente
 * ({@link Segment#getDataFile()}). Ein Segment erhält jeden Knoten, der in ihm liegt,
 * jeden Weg, der es berührt (mit allen Knoten des Weges, auch denen außerhalb),
 * und jede Relation, von der ein Mitglied im Segment steht. Knoten stehen immer
 * vor den Wegen, die sie benutzen, und jeder Knoten nur einmal je Datei.
 * Die Positionen der Wegknoten kommen aus dem Knotenindex der Region.
 */
public class OSMSplitter {

    private final File[] files;
    private final NodeIndex index;

    // je Segment
    private Segment[] segs;
    private OSMOutputFile[] outs;
    /**
     * One bit set per segment and element type; ids outside an index's range 0..maxId fall into
     * that index's hash set.
     */
    private PresenceIndex[] nodes, ways, relations;

    /** Positionen erzeugter Knoten (nicht im Index), Grad * 1e7 gepackt */
    private final HashMap<Long, Long> generated = new HashMap<Long, Long>();
    /**
     * Counts way node references without a known position, once for each segment the way is
     * written to; it is reported after all files are read.
     */
    private int missing;

    /**
     * @param files zu verteilende Dateien (in dieser Reihenfolge)
     * @param index Knotenindex mit den Positionen aller Eingabeknoten
     */
    public OSMSplitter(File[] files, NodeIndex index) throws IOException {
        for (File file : files)
            if (!file.exists())
                throw new FileNotFoundException(file.getPath());
        this.files = files;
        this.index = index;
    }

    /**
     * Schreibt die Daten in die Segmentdateien. Das Format folgt der Dateiendung.
     * @param segments Segmente der Region
     * @param p Benutzerprofil
     * @return ob die Aufteilung erfolgreich war
     */
    public boolean splitInto(ArrayList<Segment> segments, Profile p) throws IOException {
        // All per-segment state is rebuilt here, so the same splitter can run again with other
        // segments.
        int n = segments.size();
        segs = segments.toArray(new Segment[n]);
        outs = new OSMOutputFile[n];
        nodes = new PresenceIndex[n];
        ways = new PresenceIndex[n];
        relations = new PresenceIndex[n];
        // Cleared so that positions of generated nodes from an earlier run cannot leak into this
        // one.
        generated.clear();
        missing = 0;

        boolean ok = true;
        try {
            for (int i = 0; i < n; i++) {
                outs[i] = new OSMOutputFile(segs[i].getDataFile(), 3);
                // Each file starts with its own segment's bounds, before any element.
                outs[i].write(segs[i].getBounds());
                outs[i].commit();
                // Each index allocates its page table for the full id range up front; the bit
                // pages themselves appear only as ids are added.
                nodes[i] = new PresenceIndex(Mapper.MAX_NODE_ID);
                ways[i] = new PresenceIndex(Mapper.MAX_WAY_ID);
                relations[i] = new PresenceIndex(Mapper.MAX_RELATION_ID);
            }

            // Files are read in the given order, and the presence checks in splitWay and
            // splitRelation only see what was written before.
            for (File file : files) {
                OSMInputFile in = new OSMInputFile(file);
                try {
                    for (OSMElement item = in.getNext(); item != null; item = in.getNext()) {
                        switch (item.getType()) {
                            case 0:
                                splitNode((OSMNode) item);
                                break;
                            case 1:
                                splitWay((OSMWay) item);
                                break;
                            case 2:
                                splitRelation((OSMRelation) item);
                                break;
                            // Any other element type is dropped; each segment file already holds
                            // its own bounds.
                            default:
                                break;
                        }
                    }
                } finally {
                    in.close();
                }
            }
            if (missing > 0)
                Log.log(1, missing + " referenced nodes without location while splitting");
        } catch (XMLStreamException e) {
            Log.log("splitting data", e);
            ok = false;
        } finally {
            // outs can hold nulls when opening a later segment file failed; every opened file is
            // still closed, even if another close fails.
            for (OSMOutputFile out : outs) {
                if (out == null)
                    continue;
                try {
                    out.close();
                } catch (XMLStreamException | IOException e) {
                    Log.log("closing segment file", e);
                    ok = false;
                }
            }
        }
        return ok;
    }

    private void splitNode(OSMNode node) throws XMLStreamException {
        long id = node.getId();
        double lat = node.getLat(), lon = node.getLon();
        // Ids from LOCAL_ID upward are not in the node index, so their position is kept here for
        // the ways read later.
        if (id >= IDGenerator.LOCAL_ID)
            generated.put(id, pack(lat, lon));

        for (int i = 0; i < segs.length; i++) {
            // The presence check stops a node from being written twice to a file that already got
            // it, for example through an earlier way.
            if (segs[i].contains(lat, lon) && !nodes[i].contains(id)) {
                nodes[i].add(id);
                outs[i].write(node);
                outs[i].commit();
            }
        }
    }

    private void splitWay(OSMWay way) throws XMLStreamException {
        ArrayList<Long> refs = way.getNodes();
        int size = refs.size();
        if (size == 0)
            return;

        // Positionen aller Knoten
        ArrayList<Long> indexed = new ArrayList<Long>(size);
        // Only refs below LOCAL_ID are looked up in the index; all of them are handed to prepare
        // before any getNode call.
        for (Long ref : refs)
            if (ref < IDGenerator.LOCAL_ID)
                indexed.add(ref);
        if (!indexed.isEmpty())
            index.prepare(indexed);

        double[] lat = new double[size], lon = new double[size];
        boolean[] known = new boolean[size];
        // Inverted extremes let the first known node set the box; with no known node the box stays
        // inverted, and touches also returns false because it tests known nodes only.
        double latMin = 90, latMax = -90, lonMin = 180, lonMax = -180;
        for (int k = 0; k < size; k++) {
            long ref = refs.get(k);
            // A node whose position cannot be found keeps known false and is left out of the box.
            if (ref >= IDGenerator.LOCAL_ID) {
                Long packed = generated.get(ref);
                if (packed == null)
                    continue;
                // Reverses pack: the int casts sign-extend each 32-bit word, so a lon stored as
                // the low word of -112500000 comes back as -112500000 / 1e7 = -11.25.
                lat[k] = (int) (packed >> 32) / 1e7;
                lon[k] = (int) (long) packed / 1e7;
            } else {
                NodeLocation loc = index.getNode(ref);
                if (loc == null)
                    continue;
                lat[k] = loc.getLat();
                lon[k] = loc.getLon();
            }
            known[k] = true;
            latMin = Math.min(latMin, lat[k]);
            latMax = Math.max(latMax, lat[k]);
            lonMin = Math.min(lonMin, lon[k]);
            lonMax = Math.max(lonMax, lon[k]);
        }

        for (int i = 0; i < segs.length; i++) {
            Segment s = segs[i];
            // Cheap box test first, so segments that cannot overlap the way skip the exact test.
            if (latMax < s.latMin || latMin > s.latMax || lonMax < s.lonMin || lonMin > s.lonMax)
                continue;
            if (!touches(s, lat, lon, known))
                continue;

            OSMOutputFile out = outs[i];
            for (int k = 0; k < size; k++) {
                long ref = refs.get(k);
                // Nodes already in this file are skipped, which also covers a closed way's
                // repeated first node.
                if (nodes[i].contains(ref))
                    continue;
                // Unknown nodes are counted but never marked present, so they are counted again
                // for each segment and each repeat.
                if (!known[k]) {
                    missing++;
                    continue;
                }
                nodes[i].add(ref);
                // Only the id and position are passed on here; tags of the input node are not
                // taken over.
                out.write(new OSMNode(ref, lat[k], lon[k]));
            }
            // Written after all its nodes, so each file has nodes before the ways that use them.
            out.write(way);
            out.commit();
            // Recorded so that relations with this way as a member are written to this segment.
            ways[i].add(way.getId());
        }
    }

    /** Prüft, ob ein Knoten des Weges im Segment liegt oder eine Kante es schneidet */
    private static boolean touches(Segment s, double[] lat, double[] lon, boolean[] known) {
        // last is the previous known node; unknown nodes are skipped, so an edge joins the known
        // nodes on either side of a gap.
        int last = -1;
        for (int k = 0; k < lat.length; k++) {
            if (!known[k])
                continue;
            if (s.contains(lat[k], lon[k]))
                return true;
            // Catches an edge that passes through the segment while both its ends lie outside it.
            if (last >= 0 && crosses(s, lon[last], lat[last], lon[k], lat[k]))
                return true;
            last = k;
        }
        return false;
    }

    /** Schnitt einer Strecke mit dem Rechteck (Liang-Barsky) */
    private static boolean crosses(Segment s, double x0, double y0, double x1, double y1) {
        // x is lon and y is lat. For box lon 0..1, lat 0..1 and a line from (-1, 0.5) to (2, 0.5):
        // p = {-3, 3, 0, 0}, q = {-1, 2, 0.5, 0.5}, so t0 = 1/3, t1 = 2/3 and the result is true.
        double dx = x1 - x0, dy = y1 - y0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x0 - s.lonMin, s.lonMax - x0, y0 - s.latMin, s.latMax - y0};
        double t0 = 0, t1 = 1;
        for (int i = 0; i < 4; i++) {
            // Parallel to this border: lying outside it means no hit, lying inside adds no limit.
            if (p[i] == 0) {
                if (q[i] < 0)
                    return false;
            } else {
                double t = q[i] / p[i];
                // p < 0 means entering the border's half-plane and raises t0; p > 0 means leaving
                // it and lowers t1; once t0 > t1 the line misses the box.
                if (p[i] < 0)
                    t0 = Math.max(t0, t);
                else
                    t1 = Math.min(t1, t);
                if (t0 > t1)
                    return false;
            }
        }
        return true;
    }

    private void splitRelation(OSMRelation relation) throws XMLStreamException {
        // A relation goes into each segment that already holds at least one member, checked in the
        // index for that member's type; break writes it only once per segment.
        for (int i = 0; i < segs.length; i++) {
            for (OSMRelation.Member member : relation.getMembers()) {
                long ref = member.getRef();
                boolean present = member.isType(0) ? nodes[i].contains(ref)
                        : member.isType(1) ? ways[i].contains(ref) : relations[i].contains(ref);
                if (present) {
                    outs[i].write(relation);
                    outs[i].commit();
                    relations[i].add(relation.getId());
                    break;
                }
            }
        }
    }

    private static long pack(double lat, double lon) {
        // lat 47.5 and lon 11.25 become 475000000 in the high word and 112500000 in the low word;
        // masking the low int stops a negative lon from filling the high word with sign bits, and
        // degrees * 1e7 fits an int up to 180.
        return ((long) (int) Math.round(lat * 1e7) << 32) | ((int) Math.round(lon * 1e7) & 0xFFFFFFFFL);
    }
}
