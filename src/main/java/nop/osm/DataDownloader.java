package nop.osm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nop.Log;
import nop.ndsc.NDSC;
import nop.net.Downloader;

/**
 * Lädt die Kacheln einer Region über den Aufruf {@code map?bbox=left,bottom,right,top}
 * der OSM API 0.6 auf mehreren Threads herunter. Die Basisadresse der API steht in der
 * Einstellung {@value #API_URL_KEY} (Vorgabe {@value #DEFAULT_API_URL}).
 * Kacheln mit zu vielen Daten (HTTP 400) werden geviertelt, fehlgeschlagene übersprungen.
 */
public class DataDownloader {

    /** Konfigurationsschlüssel der API-Basisadresse */
    public static final String API_URL_KEY = "osmApiUrl";
    /** Vorgabe der API-Basisadresse */
    public static final String DEFAULT_API_URL = "https://api.openstreetmap.org/api/0.6/";

    /** Marke für eine erledigte Kachel ohne Ergebnis */
    private static final File NO_RESULT = new File("");

    private final int parallel;
    private final ArrayList<DataSegment> segments = new ArrayList<DataSegment>();
    private final LinkedBlockingQueue<File> results = new LinkedBlockingQueue<File>();
    /** Anzahl der Kacheln (wächst beim Teilen) und noch ausstehende Kacheln */
    private final AtomicInteger max = new AtomicInteger(), open = new AtomicInteger();
    private ExecutorService pool;
    private String baseUrl;
    private int count;

    /**
     * @param parallel Anzahl gleichzeitiger Downloads
     */
    public DataDownloader(int parallel) {
        this.parallel = Math.max(1, parallel);
    }

    /** Kachel vormerken (vor {@link #start()}) */
    public void add(DataSegment segment) {
        segments.add(segment);
    }

    /** Startet die Downloads */
    public void start() {
        baseUrl = NDSC.config.get(API_URL_KEY, DEFAULT_API_URL);
        if (!baseUrl.endsWith("/"))
            baseUrl += "/";

        max.set(segments.size());
        open.set(segments.size());
        pool = Executors.newFixedThreadPool(parallel, r -> {
            Thread t = new Thread(r, "DataDownloader");
            t.setDaemon(true);
            return t;
        });
        for (DataSegment segment : segments)
            submit(segment);
    }

    private void submit(DataSegment segment) {
        pool.execute(() -> load(segment));
    }

    /** Lädt eine Kachel in eine temporäre Datei und stellt sie in die Ergebnisliste */
    private void load(DataSegment segment) {
        File result = NO_RESULT;
        File file = null;
        try {
            URL url = new URL(baseUrl + "map?" + segment.getBoxParameter());
            URLConnection conn = Downloader.openConnection(url);
            int code = ((HttpURLConnection) conn).getResponseCode();
            if (code == HttpURLConnection.HTTP_BAD_REQUEST && segment.canSplit()) {
                // zu viele Knoten: Kachel vierteln
                Log.log(2, "Splitting API request " + segment);
                DataSegment[] parts = segment.split();
                max.addAndGet(parts.length - 1);
                open.addAndGet(parts.length - 1);
                for (DataSegment part : parts)
                    submit(part);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + url);

            file = File.createTempFile("osmapi", ".osm");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            result = file;
        } catch (Exception e) {
            Log.log("downloading API data " + segment, e);
            if (file != null)
                file.delete();
        }
        results.add(result);
        open.decrementAndGet();
    }

    /**
     * Liefert die nächste fertige Kachel als OSM XML; der Aufrufer schließt den Strom
     * (die temporäre Datei wird dabei gelöscht).
     * @return null, wenn alle Kacheln geliefert sind
     */
    public InputStream getNext() throws IOException, InterruptedException {
        while (true) {
            if (open.get() == 0 && results.isEmpty()) {
                pool.shutdown();
                return null;
            }
            File file = results.poll(1, TimeUnit.SECONDS);
            if (file == null || file == NO_RESULT)
                continue;
            count++;
            return new FileInputStream(file) {
                private boolean closed;

                @Override
                public void close() throws IOException {
                    super.close();
                    if (!closed)
                        file.delete();
                    closed = true;
                }
            };
        }
    }

    /** Anzahl der bisher gelieferten Kacheln */
    public int getCount() {
        return count;
    }

    /** Anzahl aller Kacheln */
    public int getMax() {
        return max.get();
    }
}
