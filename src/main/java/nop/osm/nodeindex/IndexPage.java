/*
 * Holds a page of up to 1000 node records, ascending ids each with a lat/lon int pair, and stores
 * it as a fixed-size record in a file channel. A page is filled by add, written by save, emptied
 * by release and reloaded by load from its record number. get finds an id by binary search and
 * resets a usage counter that unused counts down.
 */
package nop.osm.nodeindex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

public class IndexPage {

    public static final int PAGE_SIZE = 1000;
    public static final int ID_SIZE = PAGE_SIZE*8;
    /**
     * 2000 ints for the pairs plus one for the count make 8004 bytes, so a record is 8000 + 8004 =
     * 16004 bytes.
     */
    public static final int LATLON_SIZE = PAGE_SIZE*8+4;
    public static final int RECORD_SIZE = ID_SIZE+LATLON_SIZE;

    /**
     * One buffer for every page, large enough for either half of a record; its long and int views
     * share its bytes, so save and load must not run at the same time.
     */
    private static ByteBuffer ioBuffer = ByteBuffer.allocate(ID_SIZE+100);
    private static LongBuffer idBuffer = ioBuffer.asLongBuffer();
    private static IntBuffer locBuffer = ioBuffer.asIntBuffer();

    long start;
    long []ids;
    int []latlon;
    int llPos;
    int count;
    int uses;

    public IndexPage() {
        start = 0;
        ids = new long[PAGE_SIZE];
        latlon = new int[PAGE_SIZE*2+1];
    }

    /**
     * node holds id, lat, lon. Once this returns false the caller must start a new page, because
     * another add would run past the arrays.
     */
    public boolean add(long[]node) {
        ids[count++] = node[0];
        latlon[llPos++] = (int) node[1];
        latlon[llPos++] = (int) node[2];

        // more data possible
        return count < PAGE_SIZE;
    }

    public boolean get(long id, long[] node) {

        plausi();
        int a = 0;
        int e = count-1;
        int m = 0;
        // Each lookup resets the counter to 10.
        for( uses=10; ; ) {

            m = (a+e)/2;
            long v = ids[m];
            if( v == id ) {
                node[0] = v;
                m *= 2;
                node[1] = latlon[m++];
                node[2] = latlon[m];
                return true;
            }

            if( a >= e )
                return false;

            if( v < id )
                a = m+1;
            else
                e = m-1;
        }
    }

    /**
     * Reports idle after ten calls with no get in between.
     */
    public boolean unused() {
        if( uses > 0 )
            uses--;
        return uses == 0;
    }

    private void plausi() {
        if( count == 0 || count > PAGE_SIZE )
            System.out.println("invalid count value");
    }

    /**
     * Placeholder from the index file with no arrays, so isLoaded is false until load.
     */
    public IndexPage(long start) {
        this.start = start;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        plausi();
        return ids[count-1];
    }

    public void release() {
        ids = null;
        latlon = null;
    }

    public boolean isLoaded() {
        return ids != null;
    }

    public void save(FileChannel out) throws IOException {

        plausi();

        // count at end of lat / lon array
        latlon[latlon.length-1] = count;

        ioBuffer.rewind();
        ioBuffer.limit(ID_SIZE);
        idBuffer.rewind();
        idBuffer.put(ids);
        out.write(ioBuffer);

        ioBuffer.rewind();
        ioBuffer.limit(LATLON_SIZE);
        locBuffer.rewind();
        locBuffer.put(latlon);
        out.write(ioBuffer);

        start = ids[0];
    }

    public void load(FileChannel ch, int pos) throws IOException {
        ch.position( (long)pos * RECORD_SIZE );

        ioBuffer.limit(ID_SIZE);
        ioBuffer.rewind();
        ch.read(ioBuffer);
        ids = new long[PAGE_SIZE];
        idBuffer.rewind();
        idBuffer.get(ids);

        ioBuffer.limit(LATLON_SIZE);
        ioBuffer.rewind();
        ch.read(ioBuffer);
        latlon = new int[PAGE_SIZE*2+1];
        locBuffer.rewind();
        locBuffer.get(latlon);

        count = latlon[latlon.length-1];

        plausi();
    }

    @Override
    public String toString() {
        if( ids == null )
            return "Index Page "+start+"ff";
        else
            return "Index Page "+start+"-"+getEnd();
    }
}
