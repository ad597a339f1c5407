/*
 * Runs download jobs on a fixed pool of daemon threads and reports progress in KB. start adds the
 * job's expected size to the total, updates the dialog and queues run; complete waits for the
 * queued futures in order, then shuts the pool down and closes the dialog, so start must not
 * follow complete. run streams into the target, or into a temp or .part file, then checks the
 * result, hands it to the job and cleans up on failure. totalKB, doneKB and progress are shared
 * with the workers and guarded by this object's lock.
 */
package nop.net;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import nop.Log;
import nop.gui.Lang;
import nop.gui.ProgressDialog;
import nop.ndsc.NDSC;

/**
 * Lädt Dateien auf bis zu {@code parallel} Arbeitsthreads herunter.
 * Der Proxy kommt aus den Systemeigenschaften proxyHost/proxyPort.
 */
public class Downloader {

    private final ExecutorService pool;
    /**
     * Futures in submission order, guarded by this; complete removes them one at a time.
     */
    private final ArrayList<Future<?>> running = new ArrayList<Future<?>>();
    private ProgressDialog progress;
    /**
     * totalKB sums expected job sizes; doneKB sums the whole KB received so far.
     */
    private long totalKB, doneKB;

    /**
     * @param parallel Anzahl gleichzeitiger Downloads
     */
    public Downloader(int parallel) {
        // At least one thread even for parallel 0 or below; daemon threads do not keep the JVM
        // alive.
        pool = Executors.newFixedThreadPool(Math.max(1, parallel), r -> {
            Thread t = new Thread(r, "Downloader");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Reiht einen Auftrag ein; er läuft, sobald ein Thread frei ist.
     */
    public synchronized void start(DefaultDownloadJob job) {
        // Negative expected sizes add nothing.
        totalKB += Math.max(0, job.downloadSize);
        showProgress(job);
        running.add(pool.submit(() -> run(job)));
    }

    /**
     * Wartet, bis alle Aufträge abgeschlossen sind.
     */
    public void complete() {
        while (true) {
            Future<?> next;
            synchronized (this) {
                if (running.isEmpty())
                    break;
                // The future is removed under the lock but awaited outside it, so workers can
                // still call increment and other threads can still call start; later jobs are
                // picked up by the next pass of the loop.
                next = running.remove(0);
            }
            try {
                next.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; futures still queued are not
                // awaited.
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException e) {
                // run catches Exception itself, so mostly Errors arrive here.
                Log.log("download", e.getCause());
            }
        }
        pool.shutdown();
        synchronized (this) {
            if (progress != null)
                progress.end();
            progress = null;
        }
    }

    private void run(DefaultDownloadJob job) {
        File target = job.file;
        File part = null;
        try {
            if (target == null)
                target = File.createTempFile("download", ".tmp");
            // With replaceOnSuccess the data goes to target plus ".part", so an existing target
            // stays untouched until the move.
            part = job.replaceOnSuccess ? new File(target.getPath() + ".part") : target;

            Log.log(2, "Downloading " + job.url);
            URLConnection conn = openConnection(new URL(job.url));
            // Only text jobs offer gzip; binary jobs are transferred unchanged.
            if (!job.isBinary())
                conn.setRequestProperty("Accept-Encoding", "gzip");
            if (conn instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + job.url);
            }

            try (InputStream raw = conn.getInputStream();
                    InputStream in = "gzip".equalsIgnoreCase(conn.getContentEncoding())
                            ? new GZIPInputStream(raw) : raw;
                    OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                long done = 0;
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    // Counts the 1024-byte boundaries crossed: done 1000, len 2000 gives 2 - 0 = 2
                    // KB, so no rounding error builds up.
                    long kb = (done + len) / 1024 - done / 1024;
                    done += len;
                    if (kb > 0)
                        increment((int) kb);
                }
            }
            if (part != target)
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

            if (!job.checkResult(target))
                throw new IOException("unusable result of " + job.url);
            job.processResult();
        } catch (Exception e) {
            Log.log("downloading " + job.url, e);
            // Without replaceOnSuccess part is the target itself, so the partly written target is
            // deleted too.
            if (part != null)
                part.delete();
            job.cleanup();
        } finally {
            // A temp file is deleted even after success, so processResult must finish with it
            // first.
            if (job.file == null && target != null)
                target.delete();
        }
    }

    /**
     * Öffnet eine Verbindung, über den Proxy aus den Systemeigenschaften
     * proxyHost/proxyPort, wenn gesetzt.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        String host = System.getProperty("proxyHost");
        URLConnection conn;
        // An empty proxyHost or a file URL means a direct connection.
        if (host != null && host.length() > 0 && !"file".equals(url.getProtocol())) {
            int port = 8080;
            try {
                // An unparsable proxyPort is logged and 8080 is kept.
                port = Integer.parseInt(System.getProperty("proxyPort", "8080").trim());
            } catch (NumberFormatException e) {
                Log.error("Invalid proxy port " + System.getProperty("proxyPort"));
            }
            conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
        } else
            conn = url.openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(300000);
        conn.setRequestProperty("User-Agent", "MapComposer/1.2b");
        return conn;
    }

    /** Fortschrittsanzeige nur mit Oberfläche; sie wächst mit jedem neuen Auftrag */
    private void showProgress(DefaultDownloadJob job) {
        if (NDSC.batchMode || GraphicsEnvironment.isHeadless() || NDSC.getMain() == null)
            return;
        try {
            if (progress == null)
                progress = new ProgressDialog(NDSC.getMain());
            // Each new job restarts the dialog with the grown total, then the KB already done are
            // added again.
            progress.start(Lang.translate(null, "Downloader.title", "Herunterladen"),
                    (int) Math.min(Integer.MAX_VALUE, totalKB));
            if (doneKB > 0)
                progress.increment((int) Math.min(Integer.MAX_VALUE, doneKB));
            progress.setText(job.downloadName);
        } catch (RuntimeException e) {
            // If the dialog fails, downloads go on without a display.
            progress = null;
        }
    }

    /**
     * Called from worker threads; the lock orders it with start and showProgress.
     */
    private synchronized void increment(int kb) {
        doneKB += kb;
        if (progress != null)
            progress.increment(kb);
    }
}
