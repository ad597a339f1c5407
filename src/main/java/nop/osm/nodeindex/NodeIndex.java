/*
 * Stores node locations in paged files and serves them through a two-generation node cache. During
 * import, create opens the location file, storeNode fills pages and saves each full one, and
 * complete writes the index of page start ids and reopens the location file for reading. load
 * instead rebuilds unloaded page placeholders from the index. prepare then loads the needed nodes
 * from pages into the recent map, and getNode reads that map or the older one. When too many pages
 * are loaded, idle ones are released.
 */
package nop.osm.nodeindex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import nop.osm.Key;
import nop.osm.NodeLocation;
import nop.osm.NodeStore;

/*
 * save node location 
 * 
 */
public class NodeIndex implements NodeStore {

    public static int statCache = 0;
    public static int statCurrent = 0;
    public static int statActive = 0;
    public static int statLoad = 0;

    public static final double DEG_FACTOR = 10000000;

    private IndexPage currentPage;
    private long lastId;

    private int activePages;
    private int maxPages;
    private int maxCache;
    private int saveZone;
    private String path;
    private FileChannel ch;
    private ArrayList<IndexPage> pages;

    private HashMap<Key, NodeEntry> oldNodes;
    private HashMap<Key, NodeEntry> lastNodes;

    private Key search;
    private Key lookup;

    private NodeEntry[] nodes;
    private long[] values;

    public NodeIndex( String path, int pageLimit ) {
        this.path = path;

        // For a page limit of 1000: up to 30000 loaded pages, aging past 20000 counted pages, and
        // the recent map rotates above 1000000 entries.
        maxPages = pageLimit*30;
        saveZone = maxPages - 10000;
        maxCache = pageLimit*1000;
        pages = new ArrayList<IndexPage>(200000);
        oldNodes = new HashMap<Key, NodeEntry>(maxCache*10);
        lastNodes = new HashMap<Key, NodeEntry>(maxCache*10);
        search = new Key(0);
        lookup = new Key(0);
        nodes = new NodeEntry[100];
        values = new long[3];
    }

    public void create() throws FileNotFoundException {

        File f = new File(path+".nlc");
        FileOutputStream os = new FileOutputStream(f);
        ch = os.getChannel();

        currentPage = new IndexPage();
    }

    public void storeNode( long []node ) throws IOException {
        // Ids must rise strictly and lastId starts at 0, so a repeated, lower or non-positive id
        // throws. Coordinates are ints scaled by DEG_FACTOR; latitude 52.5 is 525000000.
        if( node[0] > lastId ) {
            lastId = node[0];
        } else
            throw new IllegalArgumentException("nodes ids are not in ascending order");

        if( !currentPage.add(node) ) {
            store( currentPage );
            currentPage = new IndexPage();
        }
    }

    /**
     * Pages are appended in file order, so a page's index in pages is its record number, which
     * load uses to find it.
     */
    public void store(IndexPage page) throws IOException {
        page.save(ch);
        pages.add(page);
        page.release();
    }

    public void complete() throws IOException {

        if( !currentPage.isEmpty() )
            store( currentPage );
        currentPage = null;
        ch.close();

        File f = new File(path+".ndx");
        FileOutputStream os = new FileOutputStream(f);
        ch = os.getChannel();

        int size = pages.size();

        // The index file holds 8 bytes per page, the page's first id.
        ByteBuffer buf = ByteBuffer.allocate(size*8);
        for( int i=0; i < size; i++ )
            buf.putLong( pages.get(i).getStart() );

        buf.flip();
        ch.write(buf);
        ch.close();

        f = new File(path+".nlc");
        FileInputStream is = new FileInputStream(f);
        ch = is.getChannel();
    }

    public void load() throws IOException {

        File f = new File(path+".ndx");
        FileInputStream is = new FileInputStream(f);
        ch = is.getChannel();

        ByteBuffer buf = ByteBuffer.allocate( (int)f.length() );
        ch.read(buf);
        buf.flip();

        int max = (int) (f.length() / 8);
        for( int i=0; i < max; i++ )
            pages.add( new IndexPage( buf.getLong() ));

        ch.close();

        f = new File(path+".nlc");
        is = new FileInputStream(f);
        ch = is.getChannel();
        activePages = 0;
    }

    public void close() throws IOException {
        ch.close();
    }

    @Override
    public NodeLocation getNode(long id) {

        search.setValue(id);

        NodeEntry e = null;
        boolean fromOldNodes = false;

        // An old-map hit is copied into the recent map so it outlives the next rotation.
        synchronized (this) {
            e = lastNodes.get(search);
            if( e == null ) {
                e = oldNodes.get(search);
                fromOldNodes = true;
            } 
        }

        if( e != null && fromOldNodes ) {
            synchronized (this) {
                lastNodes.put( e.getKey(), e );
            }
        }

        updateRecentCache();
        // A node not prepared, or aged out of both maps, is reported and returned as null.
        if( e == null ) 
            System.out.println("prepared node not found "+id);
        return e;
    }

    private void updateRecentCache() {
        // The recent map becomes the old one and the previous old map is dropped with its entries.
        if( lastNodes.size() > maxCache ) {
            synchronized (this) {
                oldNodes = lastNodes;
                lastNodes = new HashMap<Key, NodeEntry>(maxCache*10);
            }
        }
    }

    @Override
    public void prepare( ArrayList<Long> ids ) {

        int j = 0;
        if( nodes == null || ids.size() > nodes.length )
            nodes = new NodeEntry[ids.size()+10];

        for( int i=0; i < ids.size(); i++ ) {
            final long id = ids.get(i);

            // Cache hits are only counted and ids found in no page are skipped; new entries are
            // gathered first and put into the recent map under one lock.
            NodeEntry entry = checkRecentNodes(id);
            if( entry == null ) {
                entry = getPageNode(id);
                if( entry != null )
                    nodes[j++] = entry;
            } else
                statCache++;
        }

        if( j > 0 ) {
            synchronized (this) {
                for( int i=0; i < j; i++ ) {
                    final NodeEntry entry = nodes[i];
                    lastNodes.put( entry.getKey(), entry);
                }
            }
        }

        updatePageCache();
    }

    private NodeEntry checkRecentNodes(long id) {
        lookup.setValue(id);

        NodeEntry entry;
        synchronized (this) {
            entry = lastNodes.get(lookup);
            if( entry == null ) {
                entry = oldNodes.get(lookup);
                if( entry != null )
                    lastNodes.put( entry.getKey(), entry);
            }
        }

        return entry;
    }

    private NodeEntry getPageNode(long id) {
        NodeEntry entry = null;
        try {
            // A current page covering the id is used without a search. It is null after complete,
            // and updatePageCache never releases it.
            if( currentPage != null && 
                    id >= currentPage.getStart() &&
                    id <= currentPage.getEnd() ) {
                statCurrent++;
            } else {
                int m = findPage(id);
                if( m < 0 ) { 
                    System.out.println("referenced node not in page ranges "+id);
                    return null;
                }

                currentPage = pages.get(m);
                if( !currentPage.isLoaded() ) {
                    try {
                        currentPage.load(ch, m);
                    } catch( Exception e ) {
                        System.out.println("error loading page "+m);
                        e.printStackTrace();
                        return null;
                    }

                    activePages++;
                    // Past saveZone, every 2000th counted load ages all loaded pages by one step.
                    if( activePages > saveZone && ( activePages % 2000 ) == 0 )
                        countDownCache();

                    statLoad++;
                } else
                    statActive++;
            }

            if( currentPage.get(id, values) )
                entry = new NodeEntry( values[0], values[1] / DEG_FACTOR, values[2] / DEG_FACTOR );
            else
                System.out.println("referenced node not in page data "+id);

        } catch( Exception e ) {
            e.printStackTrace();
        }
        return entry;
    }

    private void updatePageCache() {
        // Pages whose counter reaches zero are released and the others recounted; each check also
        // counts a page down once.
        if( activePages > maxPages ) {
            activePages = 0;

            for( IndexPage iv : pages ) {
                if( !iv.isLoaded() )
                    continue;

                if( iv.unused() && iv != currentPage )
                    iv.release();
                else
                    activePages++;
            }
        }
    }

    private void countDownCache() {
        for( IndexPage iv : pages ) {
            if( iv.isLoaded() )
                iv.unused();
        }
    }

    private int findPage(long id) {

        int a = 0;
        int e = pages.size()-1;
        int m = 0;

        while( true ) {

            m = ( a + e ) / 2;

            IndexPage page = pages.get(m);

            // Picks the page starting at or below the id whose successor starts above it, or the
            // last page. With starts 1, 1001 and 2500, id 1200 gives page 1 and id 0 ends with -1.
            if( id >= page.getStart() && ( m >= e || id < pages.get(m+1).getStart() ) )
                return m;

            if( a >= e )
                break;

            if( id < page.getStart() ) 
                e = m - 1;
            else
                a = m + 1;
        }

        return -1;
    }

}
