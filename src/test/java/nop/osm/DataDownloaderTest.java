/*
 * Writes a small OSM XML file holding five nodes, two ways and one relation, then starts a
 * separate server process on it through ComposerFixture. NDSC.config is pointed at that server
 * under DataDownloader.API_URL_KEY. The test requests two one-degree segments, parses every
 * returned stream with OSMInputFile and collects ids as a type letter plus a number. It then
 * checks that each element arrives and how many requests were made.
 */
package nop.osm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.Config;
import nop.ndsc.NDSC;
import nop.osmc.ComposerFixture;

/**
 * Downloads through the OSM API stand-in stubs/OsmApiStub.java, run in a process of its own.
 */
public class DataDownloaderTest {
    @BeforeClass
    public static void startStub() throws Exception {
        File work = Files.createTempDirectory("apitest").toFile().getCanonicalFile();
        File osm = new File(work, "area.osm");
        Files.write(osm.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
                + "<node id='1' lat='0.1' lon='0.1'/>\n<node id='2' lat='0.2' lon='0.2'/>\n"
                + "<node id='3' lat='0.6' lon='0.6'><tag k='amenity' v='pub'/></node>\n"
                + "<node id='4' lat='0.5' lon='1.5'/>\n<node id='5' lat='0.6' lon='1.6'/>\n"
                + "<way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/></way>\n"
                + "<way id='11'><nd ref='3'/><nd ref='4'/></way>\n"
                + "<relation id='20'><member type='way' ref='11' role=''/></relation>\n"
                + "</osm>\n").getBytes(StandardCharsets.UTF_8));

        // at most 2 nodes per request: the western tile (3 nodes) must be quartered
        String port = ComposerFixture.stub("OsmApiStub", osm.getPath(), "0", "2");

        System.setProperty("user.dir", work.getPath());
        // user.dir is set on the line before, so this Config's file lies in the temporary
        // directory.
        NDSC.config = new Config("ndsc.props", "test");
        NDSC.config.set(DataDownloader.API_URL_KEY, "http://localhost:" + port + "/api/0.6/");
    }

    @AfterClass
    public static void stopStub() throws Exception {
        ComposerFixture.stop();
    }

    @Test
    public void everyTileArrivesAndDenseTilesAreQuartered() throws Exception {
        DataDownloader loader = new DataDownloader(2);
        loader.add(new DataSegment(0, 0, 1, 1));
        loader.add(new DataSegment(0, 1, 1, 2));
        loader.start();

        TreeSet<String> ids = new TreeSet<String>();
        InputStream in;
        // getNext returns null once all tiles are delivered; each stream and its parser are closed
        // after use.
        while ((in = loader.getNext()) != null) {
            OSMInputFile doc = new OSMInputFile(in);
            for (OSMElement e = doc.getNext(); e != null; e = doc.getNext())
                ids.add("nwr".charAt(e.getType()) + Long.toString(e.getId()));
            doc.close();
            in.close();
        }
        assertEquals(new TreeSet<String>(Arrays.asList("n1", "n2", "n3", "n4", "n5", "w10", "w11", "r20")), ids);
        // 5 is four quarters of the western tile plus the eastern tile. After quartering, nodes 1
        // and 2 share one quarter and node 3 lies in another, and the eastern tile's nodes 4 and 5
        // are already within the limit of 2.
        assertEquals(5, loader.getMax());
        assertEquals(5, loader.getCount());
    }
}
