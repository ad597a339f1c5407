package nop.osm;

import nop.ndsc.View;
import nop.osmc.edit.TagFilter;

/**
 * Matches tag keys by prefix against the tag filter rows of a view ("name" matches name:de).
 */
public class TagMatcher {

    private final TagMatcherList list;

    /**
     * @param view the filter rows, already filtered by the caller; its order and filter
     *        are restored afterwards
     */
    public TagMatcher(View<TagFilter> view) {
        // The caller's sort order and direction are saved here, because the list is built from a
        // view sorted by name and limited to TAG rows.
        int index = view.getIndex();
        boolean reverse = view.isReverse();
        // TagMatcherList needs the rows sorted by name
        view.setIndex("name");
        view.addFilter("type", (long)TagFilter.FilterType.TAG);
        list = new TagMatcherList(TagFilter.FilterType.TAG, view);
        // Only the type filter added above is undone, so the caller's filters stay.
        view.undoFilter();
        view.setIndex(index, reverse);
    }

    /** true if the tag starts with one of the filter names */
    public boolean contains(String tag) {
        // A null tag never matches.
        return tag != null && list.contains(tag);
    }
}
