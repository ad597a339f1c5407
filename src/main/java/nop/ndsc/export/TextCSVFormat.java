/*
 * Writes an export as semicolon-separated text. The table name goes on the first line and the
 * column names on the second, followed by one line per row. Row colours are ignored, and endFile
 * adds nothing.
 */
package nop.ndsc.export;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

import nop.gui.Lang;

public class TextCSVFormat implements OutputFormat {

    protected Writer file;


    public TextCSVFormat() {
    }

    public String getName() {
        return Lang.translate("ndsc", "TextCSVFormat.file", "CSV Datei");
    }

    public String getExtension() {
        return ".csv";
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
        // Float.parseFloat decides the quoting: "12.5" is written bare, while "abc" throws and is
        // written as "abc" in double quotes. Double quotes inside a quoted value become spaces, so
        // a"b is written as "a b".
        try {
            // If the string is a number write without quotes
            Float.parseFloat(text);
            file.write(text);
        } catch (Exception ex) {
            file.write("\"");
            file.write(text.replace('"', ' '));
            file.write("\"");
        }
    }
    
    public void writeSeparator() throws IOException {
        file.write(";");
    }
    
    public void endLine() throws IOException {
        file.write("\n");
    }
    
    public void endFile() throws IOException {
    }
}
