/*
 * Pads or cuts each cell and heading to a width derived from the on-screen column width. The tab
 * separator, table name line and line ends are inherited from TextTabbedFormat.
 */
package nop.ndsc.export;

import java.io.IOException;

import nop.gui.Lang;

public class TextSpaceFormat extends TextTabbedFormat {

    public TextSpaceFormat() {
        super();
    }

    /**
     * Scratch buffer shared by all instances and reused by every write call to build the padded
     * text.
     */
    private static StringBuffer buf = null;

    public String getName() {
        return Lang.translate("ndsc", "TextSpaceFormat.file", 
                              "Text mit Spaces");
    }

    public String getExtension() {
        return ".txt";
    }

    public void write(String text, int columnWidth) throws IOException {
        int len = text.length();
        // Eight pixels count as one character. A 75 pixel column gives 9 characters, so "abc" gets
        // six trailing spaces and a 12-character text is cut to its first 9.
        int destLen = columnWidth / 8;

        if (len >= destLen) {
            file.write(text.substring(0, destLen));
        } else {
            if (buf == null) {
                buf = new StringBuffer(text);
            } else {
                buf.setLength(0);
                buf.append(text);
            }
            for ( ; len < destLen; len++) {
                buf.append(" ");
            }
            file.write(buf.toString());
        }
    }
    
    public void writeHeader(String text, int columnWidth)
        throws IOException {
        write(text, columnWidth);
    }
}
