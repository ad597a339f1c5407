package nop;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Starting outside programs, the browser and the clipboard.
 */
public final class Exec {

    private Exec() {
    }

    /**
     * Runs a command in the current directory, output discarded.
     * @return the exit code when waiting, 0 when not, -1 if the launch failed
     */
    public static int exec(String[] cmd, boolean wait) {
        return exec(cmd, null, wait, null, null);
    }

    /**
     * Runs a command in the given directory, output discarded.
     * @return the exit code when waiting, 0 when not, -1 if the launch failed
     */
    public static int exec(String[] cmd, File dir, boolean wait) {
        return exec(cmd, dir, wait, null, null);
    }

    /**
     * Runs a command.
     * @param cmd the program and its arguments
     * @param dir working directory, null for the current one
     * @param wait true to wait for the end of the program
     * @param in not used: the program gets no input (callers pass null)
     * @param out receives standard output and error of the program if not null (not closed)
     * @return the exit code when waiting, 0 when not, -1 if the launch failed
     */
    public static int exec(String[] cmd, File dir, boolean wait, InputStream in, OutputStream out) {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (dir != null) pb.directory(dir);
        pb.redirectErrorStream(true);
        if (out == null) pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        final Process p;
        try {
            p = pb.start();
        } catch (IOException | RuntimeException ex) {
            Log.log(1, "Programm kann nicht gestartet werden: " + String.join(" ", cmd) + " (" + ex.getMessage() + ")");
            return -1;
        }
        try {
            p.getOutputStream().close();
        } catch (IOException ex) {
            // the program does not read its input
        }
        Thread drain = out == null ? null : startCopy(p.getInputStream(), out);
        if (!wait) return 0;
        try {
            int code = p.waitFor();
            if (drain != null) drain.join();
            return code;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            p.destroy();
            return -1;
        }
    }

    /** Copies the program output src to dst in a daemon thread; closes src at the end. */
    private static Thread startCopy(InputStream src, OutputStream dst) {
        Thread t = new Thread("Exec output") {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    int n;
                    while ((n = src.read(buf)) > 0) {
                        synchronized (dst) {
                            dst.write(buf, 0, n);
                        }
                    }
                    dst.flush();
                } catch (IOException ex) {
                    Log.fileLog("Exec output", ex);
                } finally {
                    try {
                        src.close();
                    } catch (IOException ex) {
                        // nothing left to do
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** @return true when running on Windows */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Opens the URL in the browser (Desktop, else xdg-open / cmd start / open). */
    public static void openURL(String url) {
        String uri = toUri(url);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(uri));
                return;
            }
        } catch (IOException | URISyntaxException | RuntimeException ex) {
            Log.fileLog("browsing " + uri, ex);
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] cmd;
        if (isWindows()) {
            cmd = new String[] { "cmd", "/c", "start", "", uri.replace("&", "^&") };
        } else if (os.contains("mac")) {
            cmd = new String[] { "open", uri };
        } else {
            cmd = new String[] { "xdg-open", uri };
        }
        if (exec(cmd, false) != 0) {
            Log.error("Browser kann nicht gestartet werden: " + uri);
        }
    }

    /** Percent-encodes the characters that a URI does not allow (space, umlauts, ...). */
    private static String toUri(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** Puts the text into the system clipboard. */
    public static void setClipboard(String text) {
        try {
            StringSelection sel = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
        } catch (RuntimeException ex) {
            Log.log("setting clipboard", ex);
        }
    }
}
