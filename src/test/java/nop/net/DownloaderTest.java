/*
 * Starts a local HTTP server that serves 300000 bytes from a seeded random generator for
 * /planet.pbf and a 404 for any other path. Each test runs a Job through a Downloader, waits with
 * complete() and checks the target file and which hooks ran. On success the file holds exactly the
 * served bytes, checkResult receives that file and processResult runs. On failure the old file
 * keeps its content, no .part file is left and cleanup runs instead.
 */
package nop.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloaderTest {
    private static HttpServer server;
    private static String base;
    private static File work;
    private static final byte[] DATA = new byte[300000];

    @BeforeClass
    public static void startServer() throws Exception {
        work = Files.createTempDirectory("downloadtest").toFile();
        new Random(5).nextBytes(DATA);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/planet.pbf");
            // A length of -1 sends no body with the 404, and the stream is still closed in every
            // case to end the exchange.
            ex.sendResponseHeaders(found ? 200 : 404, found ? DATA.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found)
                    out.write(DATA);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static class Job extends DefaultDownloadJob {
        boolean processed, cleaned;
        File checked;

        Job(String url, File target) {
            super(url, true);
            file = target;
            downloadName = target.getName();
            downloadSize = 300;
        }

        public boolean isBinary() {
            return true;
        }

        public void processResult() {
            processed = true;
        }

        public void cleanup() {
            cleaned = true;
        }

        public boolean checkResult(File result) {
            checked = result;
            return true;
        }
    }

    @Test
    public void downloadsIntoTheFileThenChecksAndProcesses() throws Exception {
        Job job = new Job(base + "planet.pbf", new File(work, "planet.pbf"));
        Downloader downloader = new Downloader(2);
        downloader.start(job);
        downloader.complete();

        assertArrayEquals(DATA, Files.readAllBytes(job.file.toPath()));
        assertEquals(job.file, job.checked);
        assertTrue(job.processed);
        assertFalse(job.cleaned);
    }

    @Test
    public void failedDownloadKeepsTheOldFileAndCleansUp() throws Exception {
        File old = new File(work, "sea.zip");
        Files.write(old.toPath(), "old".getBytes());
        Job job = new Job(base + "missing.zip", old);
        Downloader downloader = new Downloader(1);
        downloader.start(job);
        downloader.complete();

        assertEquals("old", new String(Files.readAllBytes(old.toPath())));
        // A failed download must leave no partial file, named as the target plus .part, beside the
        // target.
        assertFalse(new File(work, "sea.zip.part").exists());
        assertTrue(job.cleaned);
        assertFalse(job.processed);
    }
}
