package nop.osm;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nop.ndsc.Table;
import nop.ndsc.View;
import nop.osmc.MapComposer;
import nop.osmc.edit.TagFilter;

/**
 * Base of all OSM elements: id, version, optional metadata and tags.
 * Type codes: 0 node, 1 way, 2 relation.
 */
public abstract class OSMElement {

    private static final String TYPE_LETTERS = "nwr";

    /** timestamp written for elements without one: start of this program run */
    private static final String DEFAULT_TIMESTAMP = Instant.ofEpochSecond(System.currentTimeMillis() / 1000).toString();

    private static volatile boolean slim;

    // ignore filters for types 0 (tag), 1 (tag and value), 2 (value); null while disabled
    private static volatile TagMatcherList[] ignored;

    protected long id;
    private int version;
    private String user;
    private HashMap<String, String> tags;

    protected OSMElement() {
    }

    /**
     * Enables the filter of ignored tags (TagFilter rows marked "ignore") or disables it.
     * While enabled, readers drop the tags for which {@link #tagIsIgnored(String, String)} is true.
     */
    public static void setTagFilterEnabled(boolean on) {
        if( !on ) {
            ignored = null;
            return;
        }

        Table<TagFilter> table = MapComposer.tblTagFilter;
        TagMatcherList[] lists = new TagMatcherList[3];
        for( int type = 0; type < 3; type++ ) {
            // TagMatcherList needs the rows sorted by the compared field
            View<TagFilter> view = table.getView(table.findIndexFor(type == TagFilter.FilterType.VALUE ? "value" : "name"));
            view.setFilter("ignore", true);
            view.addFilter("type", (long)type);
            lists[type] = new TagMatcherList(type, view);
            view.close();
        }
        // All three lists are built before the volatile field is published, so readers never see a
        // partly filled array.
        ignored = lists;
    }

    /** true if the filter is enabled and ignores the tag key */
    public static boolean tagIsIgnored(String tag) {
        // A local copy is taken so that a concurrent disable between the null check and the lookup
        // cannot cause a NullPointerException.
        TagMatcherList[] lists = ignored;
        return lists != null && tag != null && lists[TagFilter.FilterType.TAG].contains(tag);
    }

    /** true if the filter is enabled and ignores the tag key, the key/value pair or the value */
    public static boolean tagIsIgnored(String tag, String value) {
        TagMatcherList[] lists = ignored;
        if( lists == null || tag == null || tag.isEmpty() )
            return false;
        if( lists[TagFilter.FilterType.TAG].contains(tag)
                || lists[TagFilter.FilterType.EXACT].contains(tag, value == null ? "" : value) )
            return true;
        return value != null && lists[TagFilter.FilterType.VALUE].contains(value);
    }

    /** while slim, readers keep no metadata (version, user) */
    public static void setSlim(boolean on) {
        slim = on;
    }

    public static boolean isSlim() {
        return slim;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** gives the element a new id (a copy with another identity) */
    public void replaceId(long id) {
        this.id = id;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUserName(String user) {
        this.user = user;
    }

    /** name of the last editor, null if unknown or read while slim */
    public String getUserName() {
        return user;
    }

    /** 0 node, 1 way, 2 relation; others (bounds, tag holders) are no OSM data elements */
    public int getType() {
        return -1;
    }

    public boolean isType(int type) {
        return getType() == type;
    }

    /** type letter and id, e.g. "w123" */
    public String getUniqueId() {
        int type = getType();
        // Types outside 0..2 get 'e': type 1 with id 123 gives "w123", type -1 gives "e123".
        char letter = type >= 0 && type < 3 ? TYPE_LETTERS.charAt(type) : 'e';
        return letter + Long.toString(id);
    }

    public String getTag(String key) {
        return tags == null ? null : tags.get(key);
    }

    /** value of the first tag whose key starts with the prefix, or null */
    public String getTagPrefix(String prefix) {
        if( tags == null )
            return null;
        for( Map.Entry<String, String> tag : tags.entrySet() ) {
            // HashMap order is unspecified, so with several matching keys it is undefined which
            // value is returned.
            if( tag.getKey().startsWith(prefix) )
                return tag.getValue();
        }
        return null;
    }

    /** the live tag map, never null */
    public HashMap<String, String> getTags() {
        // The map is created lazily and small; hasTags also treats an empty map as no tags.
        if( tags == null )
            tags = new HashMap<String, String>(4);
        return tags;
    }

    /** sets a tag; a null value removes it */
    public void setTag(String key, String value) {
        if( value == null )
            removeTag(key);
        else
            getTags().put(key, value);
    }

    public void removeTag(String key) {
        if( tags != null )
            tags.remove(key);
    }

    public boolean hasTags() {
        return tags != null && !tags.isEmpty();
    }

    public boolean tagEquals(String key, String value) {
        String v = getTag(key);
        return v != null && v.equals(value);
    }

    public void clearTags() {
        // Maps returned earlier by getTags are detached; the next getTags creates a new one.
        tags = null;
    }

    /** adds all tags of the source element */
    public void copyTags(OSMElement src) {
        // Keys that are already present take the source's value.
        if( src.hasTags() )
            getTags().putAll(src.tags);
    }

    /** writes the element as OSM XML */
    public abstract void write(XMLStreamWriter writer) throws XMLStreamException;

    /**
     * Starts the XML element with id and full metadata (osmosis wants all of it).
     * Only version and user are kept, the other attributes get defaults.
     */
    protected void writeStart(XMLStreamWriter writer, String name, boolean empty) throws XMLStreamException {
        if( empty )
            writer.writeEmptyElement(name);
        else
            writer.writeStartElement(name);
        writer.writeAttribute("id", Long.toString(id));
        // An unset or zero version is written as 1.
        writer.writeAttribute("version", Integer.toString(version > 0 ? version : 1));
        writer.writeAttribute("changeset", "1");
        writer.writeAttribute("timestamp", DEFAULT_TIMESTAMP);
        writer.writeAttribute("user", user != null ? user : "");
        writer.writeAttribute("uid", "0");
    }

    /** writes one line per tag, each indented */
    protected void writeTags(XMLStreamWriter writer) throws XMLStreamException {
        if( tags == null )
            return;
        for( Map.Entry<String, String> tag : tags.entrySet() ) {
            // A newline and two spaces go before each tag, and writeEnd adds the newline before
            // the closing tag.
            writer.writeCharacters("\n  ");
            writer.writeEmptyElement("tag");
            writer.writeAttribute("k", tag.getKey());
            writer.writeAttribute("v", tag.getValue());
        }
    }

    /** ends an element that has children */
    protected void writeEnd(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeCharacters("\n");
        writer.writeEndElement();
    }

    @Override
    public String toString() {
        return getUniqueId();
    }
}
