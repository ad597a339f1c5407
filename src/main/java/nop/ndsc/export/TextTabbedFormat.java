/*
 * Writes an export as plain text with cells separated by tabs. The table name goes on the first
 * line and the column headings on the second, followed by one line per row. Cell text is written
 * unchanged, column widths and row colours are ignored, and endFile adds nothing. TextSpaceFormat
 * builds on this class and reuses its separators and line handling.
 */
package nop.ndsc.export;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

import nop.gui.Lang;

public class TextTabbedFormat implements OutputFormat {

    /**
     * Writer set by startFile and used by every later call, including the calls made in
     * subclasses.
     */
    protected Writer file;


    public TextTabbedFormat() {
    }

    public String getName() {
        return Lang.translate("ndsc", "TextTabbedFormat.file", 
                              "Text mit Tabs");
    }

    public String getExtension() {
        return ".txt";
    }

    public void startFile(File f, Writer out) throws IOException {
        file = out;
    }

    public void startHeader(String name) throws IOException {
        file.write(name);
        file.write("\n");
    }

    public void writeHeader(String text, int columnWidth)
    throws IOException {
        write(text, columnWidth);
    }

    public void endHeader() throws IOException {
        file.write("\n");
    }

    public void startLine(Color backColor)
    throws IOException {
        // ignore for text format
    }

    public void write(String text, int columnWidth) throws IOException {
        file.write(text);
    }
    
    public void writeSeparator() throws IOException {
        file.write("\t");
    }
    
    public void endLine() throws IOException {
        file.write("\n");
    }
    
    public void endFile() throws IOException {
    }
}
