package nop.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nop.Log;

/**
 * Packs a set of files into a zip archive, each under its plain file name.
 */
public class Zip {
    private final File[] files;

    /**
     * @param files the files to pack
     */
    public Zip(File[] files) {
        this.files = files;
    }

    /**
     * Write the archive; an existing target is replaced. Errors are logged.
     */
    public void compress(File target) {
        byte[] buffer = new byte[65536];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException ex) {
            Log.log("creating zip archive " + target.getPath(), ex);
            target.delete();
        }
    }
}
