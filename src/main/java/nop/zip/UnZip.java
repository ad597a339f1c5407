package nop.zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nop.Log;

/**
 * Reads the contents of a zip archive.
 */
public class UnZip {
    private final File archive;

    /**
     * @param archive the zip file to read
     */
    public UnZip(File archive) {
        this.archive = archive;
    }

    /**
     * The file entries of the archive in archive order (directory entries are left out).
     * @return the entries; an empty array if the archive is missing or unreadable
     */
    public ArchiveEntry[] list() {
        ArrayList<ArchiveEntry> result = new ArrayList<ArchiveEntry>();
        if (!archive.isFile()) {
            return new ArchiveEntry[0];
        }
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    result.add(new ArchiveEntry(entry.getName().replace('\\', '/')));
                }
            }
        } catch (IOException ex) {
            Log.log("reading zip archive " + archive.getPath(), ex);
        }
        return result.toArray(new ArchiveEntry[result.size()]);
    }
}
