package nop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import nop.ndsc.NDSC;

/**
 * A configuration stored as a {@link java.util.Properties} file.
 * A relative file name is resolved against {@link NDSC#getWorkDir()}.
 * The file is loaded on construction (if it exists) and written by {@link #save()}.
 */
public class Config {

    private final File file;
    private final String comment;
    private final Properties props = new Properties();

    /**
     * Creates the configuration and loads the file if it exists.
     * @param fileName file name, relative names are resolved against the work directory
     * @param comment header written into the file on save
     */
    public Config(String fileName, String comment) {
        File f = new File(fileName);
        if (!f.isAbsolute()) {
            f = new File(NDSC.getWorkDir(), fileName);
        }
        this.file = f;
        this.comment = comment;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException | IllegalArgumentException ex) {
                Log.log("loading config " + file, ex);
            }
        }
    }

    /** @return the value of the key, or null if it is absent */
    public String get(String key) {
        return props.getProperty(key);
    }

    /** @return the value of the key, or def if it is absent */
    public String get(String key, String def) {
        return props.getProperty(key, def);
    }

    /** @return the value as int, or def if the key is absent or not a number */
    public int getInt(String key, int def) {
        String v = get(key);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** @return the value as long, or def if the key is absent or not a number */
    public long getLong(String key, long def) {
        String v = get(key);
        if (v == null) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** @return true if the value is true/yes/1/on; false if absent */
    public boolean isTrue(String key) {
        return isTrue(key, false);
    }

    /**
     * @return true for true/yes/1/on, false for false/no/0/off (any case),
     *         def if the key is absent or has another value
     */
    public boolean isTrue(String key, boolean def) {
        String v = get(key);
        if (v == null) return def;
        v = v.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("1") || v.equals("on")) return true;
        if (v.equals("false") || v.equals("no") || v.equals("0") || v.equals("off")) return false;
        return def;
    }

    /** Sets the value; null removes the key. */
    public void set(String key, String v) {
        if (v == null) {
            props.remove(key);
        } else {
            props.setProperty(key, v);
        }
    }

    /** Sets an int value. */
    public void set(String key, int v) {
        props.setProperty(key, Integer.toString(v));
    }

    /** Sets a long value. */
    public void set(String key, long v) {
        props.setProperty(key, Long.toString(v));
    }

    /** Writes the file; errors are logged, never thrown. */
    public synchronized void save() {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, comment);
            }
        } catch (IOException | RuntimeException ex) {
            Log.log("saving config " + file, ex);
        }
    }
}
