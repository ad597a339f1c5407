package nop.osm.nodeindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import nop.osm.NodeLocation;

public class NodeIndexTest {

    /** An index of the nodes 1..count, node n at lat n*10, lon n*20 (in 1e-7 degrees), ready for lookups. */
    private static NodeIndex fill(int pageLimit, int count) throws Exception {
        File dir = Files.createTempDirectory("nodeindextest").toFile();
        NodeIndex index = new NodeIndex(new File(dir, "nodes").getPath(), pageLimit);
        index.create();
        // Node n gets lat n*10 and lon n*20; node 15 has lat 150e-7 = 0.0000150.
        for (long id = 1; id <= count; id++)
            index.storeNode(new long[]{id, id * 10, id * 20});
        index.complete();
        return index;
    }

    private static NodeLocation lookup(NodeIndex index, long id) {
        // The id is prepared before getNode looks it up.
        index.prepare(new ArrayList<Long>(Arrays.asList(id)));
        return index.getNode(id);
    }

    @Test
    public void nodesAreFoundWhenTheyFillTheLastPageExactly() throws Exception {
        // Exactly two full pages; node 2000 has lon 40000e-7 = 0.0040000.
        NodeIndex index = fill(10, 2 * IndexPage.PAGE_SIZE);
        assertEquals(0.0000150, lookup(index, 15).getLat(), 1e-12);
        assertEquals(0.0040000, lookup(index, 2000).getLon(), 1e-12);
        index.close();
    }

    @Test
    public void theCurrentPageStaysUsableWhenThePageCacheIsCleared() throws Exception {
        // page limit 1: more than 30 loaded pages make each lookup age the pages
        NodeIndex index = fill(1, 31 * IndexPage.PAGE_SIZE + 500);
        for (int page = 0; page < 31; page++)
            assertNotNull(lookup(index, page * IndexPage.PAGE_SIZE + 1));
        // a node from the recent nodes loads no page: the pages age until they are released
        for (int i = 0; i < 10; i++)
            assertNotNull(lookup(index, 30001));
        // Node 30002 must still be found after the pages are released: lon 30002*20 = 600040, or
        // 0.0600040.
        assertEquals(0.0600040, lookup(index, 30002).getLon(), 1e-12);
        index.close();
    }
}
