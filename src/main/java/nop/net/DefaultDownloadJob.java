package nop.net;

import java.io.File;

/**
 * Auftrag für den {@link Downloader}: lädt {@link #url} in {@link #file}.
 * Ist {@code file} null, wird in eine temporäre Datei geladen, die
 * {@link #checkResult(File)} auswertet.
 */
public abstract class DefaultDownloadJob {

    /** Adresse der Datei */
    protected String url;
    /** Zieldatei oder null für eine temporäre Datei */
    protected File file;
    /** Anzeigename */
    protected String downloadName;
    /** erwartete Größe in KB (für die Fortschrittsanzeige) */
    protected long downloadSize;
    /** Ziel erst nach vollständigem Download ersetzen (über eine .part Datei) */
    protected boolean replaceOnSuccess;

    public DefaultDownloadJob(String url) {
        this(url, false);
    }

    /**
     * @param url Adresse der Datei
     * @param replaceOnSuccess true: eine vorhandene Zieldatei bleibt erhalten, bis der
     *        Download vollständig ist
     */
    public DefaultDownloadJob(String url, boolean replaceOnSuccess) {
        this.url = url;
        this.replaceOnSuccess = replaceOnSuccess;
        downloadName = url;
    }

    /** true: Datei unverändert übertragen, false: Text (darf komprimiert übertragen werden) */
    public abstract boolean isBinary();

    /** Wird nach erfolgreichem Download und {@link #checkResult(File)} aufgerufen */
    public abstract void processResult();

    /** Aufräumen nach Fehlschlag oder Abbruch */
    public void cleanup() {
    }

    /**
     * Prüft oder verarbeitet die geladene Datei.
     * @return false, wenn das Ergebnis unbrauchbar ist (dann folgt {@link #cleanup()})
     */
    public boolean checkResult(File result) {
        return true;
    }

    @Override
    public String toString() {
        return downloadName;
    }
}
