package nop.ndsc.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Properties;

import nop.Log;
import nop.ndsc.NDSC;
import nop.ndsc.Record;

/**
 * This class is used to read and write text field data into properties
 * files.<p>
 * For compatibility reasons both methods of storing text fields are
 * supported: storing in a continuous textfile named by the record ID
 * in a subdirectory with the column's name, or storing in an encoded
 * properties file with newlines etc. replaced by literal \\n combinations.
 * For easy access the column name is always used for property keys, too.
 */
public class TextStore extends Properties {

    /**
     * Non-null once a record's text has been loaded; later reads and writes reuse that data until
     * reset() is called.
     */
    private Record currentRec;
    private File currentFile;
    /**
     * Set only by writeText; complete() writes nothing while it is false.
     */
    private boolean dirty;
    /**
     * True when the record has no properties file but a per-column subdirectory exists, so reads
     * go to the old one-file-per-record layout.
     */
    private boolean legacy;
    /**
     * Names to drop on the next complete(). The list is emptied only by reset().
     */
    private ArrayList<String> removeList = new ArrayList<>(20);

    /**
     * this method is used to ensure that the directory to store
     * the text files of the record's table exists.
     * It is created if it doesn't.
     * @param rec the record that owns the text property
     * @param name the name of the text property
     * @return path of the table's text directory
     */
    public String createPath(Record rec, String name) {
        String folder = NDSC.getWorkDir() + rec.getHeader().getTable().getName();
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return folder;
    }

    /**
     * Must be called between records, because readText and writeText load a file only while
     * currentRec is null.
     */
    public void reset() {
        clear();
        removeList.clear();
        currentRec = null;
        currentFile = null;
        dirty = false;
        legacy = false;
    }

    private File getTextFile(Record rec, String path) {
        return new File(path, rec.getIDString());
    }

    /**
     * Read a text property from file.
     * This method is to be called to retrieve a text field.
     * If it contains an encoded text, decoding must be done by the caller.
     * @param rec this is the record that holds the text property
     * @param name this is the "column" name of the text property
     * @param path this is the directory holding the record's text file
     * @return a String, possibly containing encoded characters
     * @throws IllegalAccessException
     */
    public String readText(Record rec, String name, String path) throws IllegalAccessException {
        // The first access for a record loads its properties file; later calls for other columns
        // use the loaded data.
        if (currentRec == null) {
            currentRec = rec;
            load(rec, name, path, true);
        }
        // Legacy storage reads the column's own file on every call instead of the property.
        if (legacy) {
            return loadDirect(rec, name, path);
        }
        String txt = getProperty(name);
        if (txt != null) {
            return txt;
        } else {
            Log.error("Unable to find text entry for " + name);
            // A missing column is returned as the marker "<err>", not as null.
            return "<err>";
        }
    }

    private String loadDirect(Record rec, String name, String path) {
        File file = new File(NDSC.getWorkDir() + rec.getHeader().getTable().getName() + "/" + name, rec.getIDString());
        if (file.exists()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                // The buffer is sized by the byte length, which is always enough chars for UTF-8
                // input. For example, 6 bytes holding "äöü" decode to 3 chars.
                char[] buf = new char[(int) file.length()];
                // A single read call fills the buffer; an empty file returns -1, which gives "".
                int readCount = in.read(buf);
                if (readCount < 0) {
                    return "";
                }
                // multi-byte characters yield fewer chars than the file has bytes
                return new String(buf, 0, readCount);
            } catch (Exception ex) {
                Log.fileLog("reading text file " + file.getPath(), ex);
                return "<err>";
            }
        } else {
            Log.error("Unable to find text file " + file.getPath());
            return "<err>";
        }
    }

    private void load(Record rec, String name, String path, boolean swallow) {
        // Kept so that complete() writes back to the same file it loaded from.
        currentFile = getTextFile(rec, path);
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(currentFile), "UTF-8")) {
            load(in);
        } catch (IOException e) {
            // Only the read path checks for the legacy layout. The write path starts empty and
            // creates the file when complete() runs.
            if (swallow) {
                // if no text file, try legacy format for database reading
                File subdir = new File(path, name);
                if (subdir.exists()) {
                    legacy = true;
                    return;
                }
                // log it, forget it
                Log.log("loading text properties file " + currentFile.getPath(), e);
            }
            // else forget it, it will be created on writing new version
        }
    }

    /**
     * This method is used to set a text property. The caller therefore has
     * to pass the value in encoded form. This also allows simple copy
     * operations.
     * @param rec the record that holds the text property
     * @param name the "column" name of the text property
     * @param line the encoded text value
     */
    public void writeText(Record rec, String name, String line, String path) {
        // Loading before setProperty keeps the record's other columns, so the rewrite in
        // complete() does not lose them.
        if (currentRec == null) {
            currentRec = rec;
            load(rec, name, path, false);
        }
        setProperty(name, line);
        dirty = true;
    }

    /**
     * Removes a text property. It will be permanently removed if
     * the record file is modified.
     * @param name the "column" name to be removed
     */
    public void removeText(String name) {
        // Removals alone do not mark the store dirty; they take effect only when a writeText for
        // the same record follows.
        removeList.add(name);
    }

    /**
     * This method must be called upon completion of a record modification
     * or rewrite.
     */
    public void complete() {
        // Nothing is loaded or changed, so the file stays as it is.
        if (currentRec == null || !dirty) {
            return;
        }
        for (String name : removeList) {
            remove(name);
        }
        // The store is written again in full. When every property has been removed, the file is
        // deleted instead of being left empty.
        if (!isEmpty()) {
            try {
                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(currentFile), "UTF-8");
                store(out, "record text values");
                out.close();
            } catch (Exception ex) {
                Log.fileLog("writing text file " + currentFile.getPath(), ex);
            }
        } else {
            // der Text wurde komplett gelöscht
            currentFile.delete();
        }
    }
}
