package nop.osm;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Raw scanner of plain OSM XML files working on byte offsets.
 * Tags are read byte by byte (ISO-8859-1), so the positions are file offsets
 * that can be used to copy byte ranges with {@link FileChannel#transferTo}.
 */
public class OSMInputChannel {

    /** Result of {@link OSMInputChannel#find}. */
    public static class TagDescriptor {
        /** index of the found name */
        public int index;
        /** value of the id attribute, 0 if there is none */
        public long id;
        /** offset of the opening '&lt;' */
        public long startPos;
        /** offset just after the closing '&gt;' */
        public long endPos;
    }

    /** Position of the tag read last by {@link OSMInputChannel#readTag(TagLocation)}. */
    public static class TagLocation {
        /** offset of the opening '&lt;' */
        public long position;
    }

    private static final int BUFFER_SIZE = 1 << 16;

    private FileInputStream stream;
    private FileChannel channel;
    private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    // file offset of buffer position 0
    private long bufferStart;

    // content of the tag read last (between '<' and '>')
    private char[] tag = new char[1024];
    private int tagLength;
    private long tagStart;
    private long tagEnd;

    // state for find: last found tag was self closing
    private boolean selfClosing;
    private String lastName;

    public OSMInputChannel(File file) throws IOException {
        stream = new FileInputStream(file);
        channel = stream.getChannel();
        startPosition(0);
    }

    /** the channel of the file, e.g. for byte copies */
    public FileChannel getChannel() {
        return channel;
    }

    /** Continues reading at the given file offset. */
    public void startPosition(long pos) throws IOException {
        bufferStart = pos;
        buffer.clear();
        buffer.limit(0);
        selfClosing = false;
    }

    /**
     * Reads the next tag into buf (name at index 0, without '&lt;' and '&gt;').
     * @return the number of chars in buf
     * @throws EOFException at the end of the data
     */
    public int readTag(char[] buf) throws IOException {
        nextTag();
        int len = Math.min(tagLength, buf.length);
        System.arraycopy(tag, 0, buf, 0, len);
        return len;
    }

    /**
     * Reads the next tag as a String and stores its offset in loc.
     * @throws EOFException at the end of the data
     */
    public String readTag(TagLocation loc) throws IOException {
        nextTag();
        loc.position = tagStart;
        return new String(tag, 0, tagLength);
    }

    /**
     * Positions in front of the first way tag.
     * @return the offset of that tag, -1 if there is none
     */
    public long findWays() throws IOException {
        try {
            while( true ) {
                nextTag();
                if( isName("way") ) {
                    startPosition(tagStart);
                    return tagStart;
                }
            }
        } catch( EOFException e ) {
            return -1;
        }
    }

    /**
     * Scans to the next tag whose name is one of names.
     * An end tag name (e.g. "/node") is found at once if the tag found before was self closing.
     * @throws EOFException at the end of the data
     */
    public void find(char[][] names, TagDescriptor td) throws IOException {
        if( selfClosing ) {
            selfClosing = false;
            for( int i = 0; i < names.length; i++ ) {
                if( new String(names[i]).equals("/" + lastName) ) {
                    td.index = i;
                    td.startPos = tagStart;
                    td.endPos = tagEnd;
                    return;
                }
            }
        }

        while( true ) {
            nextTag();
            for( int i = 0; i < names.length; i++ ) {
                if( isName(names[i]) ) {
                    td.index = i;
                    td.startPos = tagStart;
                    td.endPos = tagEnd;
                    td.id = readId();
                    lastName = new String(names[i]);
                    selfClosing = tagLength > 0 && tag[tagLength - 1] == '/';
                    return;
                }
            }
        }
    }

    /**
     * Writes a plain OSM XML file with everything from the first relation to the end of the data.
     */
    public void extractRelationsTo(File file) throws IOException {
        long start = -1;
        try {
            while( start < 0 ) {
                nextTag();
                if( isName("relation") || isName("/osm") )
                    start = tagStart;
            }
        } catch( EOFException e ) {
            // no relations and no end tag
        }

        try( FileOutputStream out = new FileOutputStream(file) ) {
            out.write(OSMOutputChannel.HEADER.getBytes(StandardCharsets.UTF_8));
            if( start >= 0 ) {
                FileChannel target = out.getChannel();
                long size = channel.size();
                long pos = start;
                while( pos < size )
                    pos += channel.transferTo(pos, size - pos, target);
            } else {
                out.write(OSMOutputChannel.END.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public void close() throws IOException {
        channel.close();
        stream.close();
    }

    // reads the next tag into tag[], sets tagStart/tagEnd
    private void nextTag() throws IOException {
        int b;
        do {
            b = read();
            if( b < 0 )
                throw new EOFException("end of OSM data");
        } while( b != '<' );
        tagStart = position() - 1;

        tagLength = 0;
        int quote = 0;
        while( true ) {
            b = read();
            if( b < 0 )
                throw new EOFException("end of OSM data inside a tag");
            if( quote != 0 ) {
                if( b == quote )
                    quote = 0;
            } else if( b == '"' || b == '\'' ) {
                quote = b;
            } else if( b == '>' ) {
                break;
            }
            if( tagLength == tag.length ) {
                char[] larger = new char[tag.length * 2];
                System.arraycopy(tag, 0, larger, 0, tagLength);
                tag = larger;
            }
            tag[tagLength++] = (char)b;
        }
        tagEnd = position();
    }

    private boolean isName(String name) {
        return isName(name.toCharArray());
    }

    // tag name equals name (name followed by white space, '/' or end)
    private boolean isName(char[] name) {
        if( tagLength < name.length )
            return false;
        for( int i = 0; i < name.length; i++ )
            if( tag[i] != name[i] )
                return false;
        if( tagLength == name.length )
            return true;
        char c = tag[name.length];
        return Character.isWhitespace(c) || c == '/';
    }

    // value of the id attribute of the current tag, 0 if missing
    private long readId() {
        for( int i = 1; i + 3 < tagLength; i++ ) {
            if( tag[i] == 'i' && tag[i + 1] == 'd' && Character.isWhitespace(tag[i - 1]) ) {
                int p = i + 2;
                while( p < tagLength && Character.isWhitespace(tag[p]) )
                    p++;
                if( p >= tagLength || tag[p] != '=' )
                    continue;
                p++;
                while( p < tagLength && tag[p] != '"' && tag[p] != '\'' )
                    p++;
                p++;
                boolean negative = p < tagLength && tag[p] == '-';
                if( negative )
                    p++;
                long value = 0;
                while( p < tagLength && tag[p] >= '0' && tag[p] <= '9' )
                    value = 10 * value + tag[p++] - '0';
                return negative ? -value : value;
            }
        }
        return 0;
    }

    private int read() throws IOException {
        if( !buffer.hasRemaining() ) {
            bufferStart += buffer.limit();
            buffer.clear();
            int n;
            do {
                n = channel.read(buffer, bufferStart);
            } while( n == 0 );
            buffer.flip();
            if( n < 0 )
                return -1;
        }
        return buffer.get() & 0xff;
    }

    private long position() {
        return bufferStart + buffer.position();
    }
}
