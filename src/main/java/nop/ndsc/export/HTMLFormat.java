/*
 * Writes a table export as one HTML page. startFile opens the HTML element, and startHeader adds
 * the title, body, table and caption and opens the heading row. Each data row becomes a TR tinted
 * with that row's background colour, and endFile closes the table, body and document. All text
 * passes through escape before it reaches the writer, while column widths and separators play no
 * part.
 */
package nop.ndsc.export;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

import nop.gui.Lang;

public class HTMLFormat implements OutputFormat {

    /**
     * Writer handed in by startFile; every other method writes to it, so startFile must be called
     * first.
     */
    protected Writer file;


    public HTMLFormat() {
    }
    public String getName() {
        return Lang.translate("ndsc", "HTMLFormat.file", "HTML File");
    }

    public String getExtension() {
        return ".html";
    }

    public void startFile(File f, Writer out) throws IOException {
        file = out;
        file.write("<HTML>\n");
    }

    public void startHeader(String name) throws IOException {
        file.write("<HEAD><TITLE>\n" +
                   Lang.translate("ndsc", "HTMLFormat.exportTable", 
                                  "Export der Tabelle "));
        file.write(escape(name));
        file.write("</TITLE></HEAD>\n<BODY>\n");

        file.write("<TABLE><caption align=top>");
        file.write(escape(name));
        file.write("</caption><TR>");
    }

    public void writeHeader(String text, int columnWidth)
    throws IOException {
        file.write("<TH>");
        file.write(escape(text));
        file.write("</TH>");
    }

    public void endHeader() throws IOException {
        file.write("</TR>\n");
    }

    public void startLine(Color backColor)
    throws IOException {
        file.write("<TR  bgcolor=#");
        // Each colour channel becomes two lowercase hex digits, so Color(255, 200, 0) gives
        // bgcolor=#ffc800.
        file.write(String.format("%02x", backColor.getRed()));
        file.write(String.format("%02x", backColor.getGreen()));
        file.write(String.format("%02x", backColor.getBlue()));
        file.write(">");
    }    

    public void write(String text, int columnWidth) throws IOException {
        file.write("<TD>");
        file.write(escape(text));
        file.write("</TD>");
    }
    
    public void writeSeparator() throws IOException {
    }
    
    public void endLine() throws IOException {
        file.write("</TR>\n");
    }
    
    public void endFile() throws IOException {
        file.write("</TABLE></BODY></HTML>\n");
    }

    /**
     * Mask the characters with a special meaning in HTML.
     */
    private static String escape(String text) {
        // The ampersand is replaced first; replacing it last would turn the &lt; produced for "<"
        // into &amp;lt;. Example: "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
