package nop.osm;

import java.util.Arrays;

import nop.ndsc.View;
import nop.osmc.edit.TagFilter;

/**
 * Holds the filter names, or for VALUE filters the values, and matches keys by prefix.
 * Arrays.binarySearch needs tags in ascending order, so the view must deliver filters already
 * sorted.
 */
public class TagMatcherList {

    long type;

    // preprocessed data
    private String[] tags;
    private String[] values;

    // prepare tag list from given filter view
    public TagMatcherList(long type, View<TagFilter> data) {
        this.type = type;
        tags = new String[data.size()];
        // values exists only for EXACT filters, so contains(key, value) works only on an EXACT
        // list.
        if( type == TagFilter.FilterType.EXACT )
            values = new String[data.size()];

        int i = 0;
        TagFilter filter = data.goTop();
        while ( !data.eof() ) {

            // 0: tag only, 1: tag and value, 2: value only
            switch( (int)type ) {
            case TagFilter.FilterType.TAG :
                tags[i++] = filter.name;
                break;
            case TagFilter.FilterType.EXACT :
                tags[i] = filter.name;
                values[i++] = filter.value;
                break;
            case TagFilter.FilterType.VALUE :
                // VALUE lists keep the value in tags, so contains(key) then matches against filter
                // values.
                tags[i++] = filter.value;
                break;
            }


            filter = data.skip();
        }
    }

    // look if source entry contains a record of the nameList
    // source record: first part of tag source1=source2
    // accepted only source record is equal or longer of nameList record
    public boolean contains( String key ) {

        // Return before charAt(0) below, which would throw on an empty key.
        if( key.length() == 0 )
            return false;

        int pos = Arrays.binarySearch(tags, key);
        if( pos >= 0 )
            return true;

        //  pos negative: hope of not more than tags.length matches

        char first = key.charAt(0);

        // we have to test tags from behind what binary search did find
        // because there could be shorter entries before the found index
        for( int i=Math.min( -pos, tags.length )-1; i >= 0; i-- ) {
            // Entries are sorted, so once the first character is smaller, no earlier entry can be
            // a prefix of key. Example: tags {addr, building, high} and key highway give pos -4,
            // so the scan starts at index 2 and "high" matches.
            if( tags[i].charAt(0) < first )
                return false;

            if( key.startsWith( tags[i] ) )
                return true;
        }

        return false;
    }

    public boolean contains( String key, String value ) {

        // An empty key throws at charAt(0). Name and value are both matched by prefix.
        int pos = locateKey(key);

        char first = key.charAt(0);

        // we have to test tags from behind what binary search did find
        // because there could be shorter entries before the found index
        for( int i = pos; i >= 0; i-- ) {
            if( tags[i].charAt(0) < first )
                return false;

            if( key.startsWith( tags[i] ) && value.startsWith( values[i] ) )
                return true;
        }

        return false;
    }

    /**
     * Returns the index where the backward scan starts. On an exact hit, this is the last entry
     * starting with key, so duplicate names paired with different values are all scanned.
     */
    private int locateKey(String key) {
        int pos = Arrays.binarySearch(tags, key);

        if( pos >= 0 ) {

            // move forward because of possibly duplicate tags
            while( pos < tags.length && tags[pos].startsWith(key) )
                pos++;

            return pos - 1;
        }

        // -pos-1 is the insertion point. It is clamped to the last index when key sorts after
        // every tag.
        return Math.min(-pos, tags.length)-1;
    }

    public String toString() {
        return "TagFilterList "+type;
    }


}
