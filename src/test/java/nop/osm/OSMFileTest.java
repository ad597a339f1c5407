/*
 * Tests the OSM reading and writing classes through temporary files. Each test writes sample
 * elements with OSMOutputFile, reads them back with OSMInputFile or OSMInputChannel, and compares
 * strings built by describe. sample builds a fresh list on every call, so a test can change its
 * elements without affecting the expected strings made from another call. Output files are closed
 * before they are read. The tag filter test sets a static MapComposer table and a static
 * OSMElement switch, and turns the switch off again in a finally block.
 */
package nop.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nop.ndsc.Table;
import nop.osmc.MapComposer;
import nop.osmc.edit.TagFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSMFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Node 1 has a name with non-ASCII letters and the XML characters & < >. Way 7 refers to nodes
     * 5 and 1. Relation 9 has members of types 0, 1 and 2, one of them with an empty role.
     */
    private static List<OSMElement> sample() {
        OSMNode n1 = new OSMNode(1, 48.1234567, 11.5);
        n1.setTag("name", "Müller & <Söhne>");
        OSMNode n2 = new OSMNode(5, -33.9, -70.25);
        OSMWay way = new OSMWay(7);
        way.addNodeRef(5);
        way.addNodeRef(1);
        way.setTag("highway", "path");
        OSMRelation rel = new OSMRelation(9);
        rel.addMember(0, 1, "label");
        rel.addMember(1, 7, "");
        rel.addMember(2, 3, "sub");
        rel.setTag("type", "route");
        return Arrays.asList(n1, n2, way, rel);
    }

    private static String describe(OSMElement e) {
        // A TreeMap sorts the tags, so the string does not depend on the tag order the element
        // keeps. Locale.ROOT keeps the decimal point, so lat 48.1234567 prints as 48.1234567 and
        // never with a comma.
        StringBuilder sb = new StringBuilder(e.getUniqueId()).append(new java.util.TreeMap<>(e.getTags()));
        if( e instanceof OSMNode )
            sb.append(String.format(java.util.Locale.ROOT, " %.7f %.7f", ((OSMNode)e).getLat(), ((OSMNode)e).getLon()));
        if( e instanceof OSMWay )
            sb.append(((OSMWay)e).getNodes());
        if( e instanceof OSMRelation )
            for( OSMRelation.Member m : ((OSMRelation)e).getMembers() )
                sb.append(' ').append(m.isType(0) ? 'n' : m.isType(1) ? 'w' : 'r').append(m.getRef()).append('/').append(m.getRole());
        return sb.toString();
    }

    private static List<String> read(File file) throws Exception {
        List<String> result = new ArrayList<String>();
        OSMInputFile in = new OSMInputFile(file);
        // getNext returns null at the end of the data, which ends the loop.
        for( OSMElement e = in.getNext(); e != null; e = in.getNext() )
            result.add(describe(e));
        in.close();
        return result;
    }

    @Test
    public void roundTripInEveryModeDetectedByContent() throws Exception {
        List<String> expected = new ArrayList<String>();
        for( OSMElement e : sample() )
            expected.add(describe(e));
        // The way (index 2) gets late=yes after it was written but before commit, so its expected
        // string includes the tag. TreeMap order puts highway first.
        expected.set(2, expected.get(2).replace("{highway=path}", "{highway=path, late=yes}"));

        for( int mode = 0; mode <= 2; mode++ ) {
            // same name for all modes: the reader must look at the content
            File file = tmp.newFile("data" + mode + ".osm");
            OSMOutputFile out = new OSMOutputFile(file, mode);
            // The expected list holds only the four sample elements, so the bounds must not appear
            // among the elements read back.
            out.write(new OSMBounds(11, 12, 48, 49));
            List<OSMElement> elements = sample();
            for( OSMElement e : elements )
                out.write(e);
            // changes before commit are written
            elements.get(2).setTag("late", "yes");
            out.commit();
            out.close();
            assertEquals("mode " + mode, expected, read(file));
        }
    }

    @Test
    public void mode3WritesTheFormatOfTheSuffix() throws Exception {
        byte[] gz = writeMode3("a.osm.gz");
        // 0x1f 0x8b are the gzip magic bytes. In PBF, bytes 6 to 14 hold the first block type,
        // OSMHeader, after the 4-byte header length and two protobuf field bytes.
        assertEquals(0x1f, gz[0] & 0xff);
        assertEquals(0x8b, gz[1] & 0xff);
        assertEquals("OSMHeader", new String(writeMode3("b.osm.pbf"), 6, 9, "ISO-8859-1"));
        assertEquals("<?xml", new String(writeMode3("c.osm"), 0, 5, "ISO-8859-1"));
    }

    private byte[] writeMode3(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        OSMOutputFile out = new OSMOutputFile(file, 3);
        out.write(sample().get(0));
        out.close();
        try( FileInputStream in = new FileInputStream(file) ) {
            // 15 bytes cover the longest prefix checked, the PBF block type ending at byte 14.
            return in.readNBytes(15);
        }
    }

    @Test
    public void mergeAppendsOtherFileAndIgnoresMissingOne() throws Exception {
        List<OSMElement> elements = sample();
        File other = tmp.newFile("other.osm");
        OSMOutputFile out = new OSMOutputFile(other, 2);
        out.write(elements.get(2));
        out.close();

        File file = tmp.newFile("merged.osm");
        out = new OSMOutputFile(file, 0);
        out.write(elements.get(0));
        out.write(elements.get(1));
        // Node 5 is written and then removed, so the merged file holds node 1 followed by the way
        // from other.
        out.remove(elements.get(1));
        out.merge(other);
        // Merging a file that does not exist must neither throw nor add anything.
        out.merge(new File(tmp.getRoot(), "missing.osm"));
        out.close();

        assertEquals(Arrays.asList(describe(elements.get(0)), describe(elements.get(2))), read(file));
    }

    @Test
    public void readerDropsTagsIgnoredByTheFilter() throws Exception {
        System.setProperty("user.dir", tmp.getRoot().getPath());
        MapComposer.tblTagFilter = new Table<TagFilter>("Tagfilter", "TagFilter", new TagFilter());
        TagFilter filter = MapComposer.tblTagFilter.getView().create();
        // The filter has name note, an empty value and ignore set. The expected read shows that it
        // drops the key note:de while name stays.
        filter.name = "note";
        filter.value = "";
        filter.ignore = true;
        filter.type.set(TagFilter.FilterType.TAG);
        filter.update();

        File file = tmp.newFile("tags.osm");
        OSMOutputFile out = new OSMOutputFile(file, 0);
        OSMNode node = new OSMNode(1, 1, 1);
        node.setTag("note:de", "weg");
        node.setTag("name", "bleibt");
        out.write(node);
        out.close();

        // The switch is static, so it is turned off in finally; otherwise it would stay on for
        // later tests.
        OSMElement.setTagFilterEnabled(true);
        try {
            assertEquals(Arrays.asList("n1{name=bleibt} 1.0000000 1.0000000"), read(file));
        } finally {
            OSMElement.setTagFilterEnabled(false);
        }
    }

    @Test
    public void channelExtractsRelationsAndScansTags() throws Exception {
        File file = tmp.newFile("plain.osm");
        OSMOutputFile out = new OSMOutputFile(file, 0);
        for( OSMElement e : sample() )
            out.write(e);
        out.close();

        OSMInputChannel channel = new OSMInputChannel(file);
        char[] tag = new char[100000];
        String first;
        do {
            // readTag fills the buffer with one tag's text and returns its length; tags are
            // skipped until one starts with node.
            first = new String(tag, 0, channel.readTag(tag));
        } while( !first.startsWith("node") );
        assertTrue(first, first.contains("id=\"1\""));
        channel.close();

        File rels = tmp.newFile("rels.osm");
        channel = new OSMInputChannel(file);
        // Only the relation is copied, so reading rels yields the sample relation alone.
        channel.extractRelationsTo(rels);
        channel.close();
        assertEquals(Arrays.asList(describe(sample().get(3))), read(rels));
    }

    @Test(expected = EOFException.class)
    public void channelThrowsAtEndOfData() throws Exception {
        File file = tmp.newFile("empty.osm");
        // A file closed without elements has too few tags for ten readTag calls, so a call past
        // its end must throw EOFException.
        new OSMOutputFile(file, 0).close();
        OSMInputChannel channel = new OSMInputChannel(file);
        char[] tag = new char[100];
        try {
            for( int i = 0; i < 10; i++ )
                channel.readTag(tag);
        } finally {
            channel.close();
        }
    }
}
