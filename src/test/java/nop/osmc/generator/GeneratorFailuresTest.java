package nop.osmc.generator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import nop.osm.OSMElement;
import nop.osmc.ComposerFixture;

/**
 * Failures of the generation stages' files end the stage with an error: the reading of the input
 * by the worker thread and the writing of the cluster index of the analysis.
 */
public class GeneratorFailuresTest {
	private static File work;

	@BeforeClass
	public static void setUp() throws Exception {
		work = ComposerFixture.workDir();
	}

	/** an input file that ends in the middle of an element ends the worker thread as well */
	@Test
	public void workerEndsWhenInputBreaksOff() throws Exception {
		// The file ends inside the lat attribute of the second node, so the reader fails
		// mid-element.
		File input = ComposerFixture.write(new File(work, "cut.osm"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<osm version=\"0.6\">\n <node id=\"1\" lat=\"49.0\" lon=\"8.0\"/>\n <node id=\"2\" lat=\"49.");
		CountDownLatch ended = new CountDownLatch(1);
		// The count-down after super.run() shows that the worker loop really returned.
		ParallelWorker worker = new ParallelWorker() {
			@Override
			protected boolean process(OSMElement item) {
				return true;
			}

			@Override
			public void run() {
				super.run();
				ended.countDown();
			}
		};
		// Reading the broken input makes process report failure.
		assertFalse(worker.process(input));
		// Bounded wait: a worker thread that never ends fails the test instead of blocking the
		// run.
		assertTrue("worker thread still waits", ended.await(10, TimeUnit.SECONDS));
	}

	/** the cluster index of a region cannot be written: the analysis learns of it */
	@Test
	public void clusterIndexReportsWriteFailure() throws Exception {
		ClusteredTagIndex index = new ClusteredTagIndex("amenity", "bench");
		index.processNode(0.001, 0.001);
		index.processNode(0.001, 0.001);
		// the folder of the index files is missing
		String path = new File(work, "missing").getPath() + File.separator;
		assertThrows(IOException.class, () -> index.complete(path));
	}
}
