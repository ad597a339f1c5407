package nop.ndsc.export;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Abstraction of an output format.<br>
 * An implementation must provide these methods to write contents
 * to a file.
 */
public interface OutputFormat {

    /**
     * ListOutput calls startFile, startHeader, writeHeader per column, endHeader, then startLine,
     * write per column and endLine per row, and endFile last. writeSeparator comes only between
     * columns, and the Writer stays owned by the caller.
     */
    public String getName();

    public String getExtension();

    public void startFile(File file, Writer out) throws IOException;

    public void startHeader(String name) throws IOException;
    
    public void writeHeader(String text, int columnWidth) throws IOException;

    public void endHeader() throws IOException;
    
    public void startLine(Color backColor) throws IOException;
    
    public void write(String text, int columnWidth) throws IOException;
    
    public void writeSeparator() throws IOException;

    public void endLine() throws IOException;
    
    public void endFile() throws IOException;

}
