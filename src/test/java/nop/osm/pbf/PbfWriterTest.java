/*
 * Checks that PbfWriter, run on its own thread, ends when every write fails. /dev/full exists only
 * on some systems, so elsewhere the test is skipped. The thread must die with an
 * UncheckedIOException caught by its handler, and close(true) and join must return within the
 * 10-second timeout.
 */
package nop.osm.pbf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import nop.osm.OSMElement;
import nop.osm.OSMNode;

public class PbfWriterTest {

    @Test(timeout = 10000)
    public void aFullDiskEndsTheWriterAndClosingReturns() throws Exception {
        File full = new File("/dev/full"); // every write fails: no space left on device
        assumeTrue(full.exists());
        PbfWriter writer = new PbfWriter(full);
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread thread = new Thread(writer);
        thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        thread.start();

        ArrayList<OSMElement> data = new ArrayList<OSMElement>();
        data.add(new OSMNode(1, 0.1, 0.1));
        writer.write(data);
        writer.close(true);
        thread.join();
        assertTrue(String.valueOf(failure.get()), failure.get() instanceof UncheckedIOException);
    }
}
