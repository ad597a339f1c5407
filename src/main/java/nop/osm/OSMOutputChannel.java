package nop.osm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Plain OSM XML file filled by raw byte copies (see {@link OSMInputChannel}).
 * The constructor writes the XML header, {@link #conclude()} the end tag.
 */
public class OSMOutputChannel {

    static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n";
    static final String END = "</osm>\n";

    private FileOutputStream stream;
    private FileChannel channel;

    public OSMOutputChannel(File file) throws IOException {
        stream = new FileOutputStream(file);
        channel = stream.getChannel();
        try {
            // If the header cannot be written, the stream is closed before the exception is
            // rethrown, so a failed constructor leaves no open file.
            write(HEADER);
        } catch( IOException e ) {
            stream.close();
            throw e;
        }
    }

    /** the channel to copy element data into */
    public FileChannel getChannel() {
        return channel;
    }

    /** Writes the end tag and closes the file. */
    public void conclude() throws IOException {
        try {
            write(END);
        } finally {
            // Closing in finally releases the file even when the end tag cannot be written.
            channel.close();
            stream.close();
        }
    }

    private void write(String text) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        // FileChannel.write may write fewer bytes than remain, so it loops until the buffer is
        // drained.
        while( data.hasRemaining() )
            channel.write(data);
    }
}
