package nop.zip;

/**
 * A file entry of a zip archive as listed by {@link UnZip#list()}.
 */
public class ArchiveEntry {
    private final String name;

    ArchiveEntry(String name) {
        this.name = name;
    }

    /** The path of the entry inside the archive, with '/' separators. */
    public String getName() {
        return name;
    }
}
