/*
 * Shared base for indexes. It holds the view name, the owning table and the sorted record map that
 * subclasses fill, plus a notification manager that each instance creates for its own sinks.
 */
package nop.ndsc.view;

import java.util.SortedMap;

import nop.ndsc.Record;
import nop.ndsc.Table;

/**
 * This class provides common functionality for a view
 * class implementing the DataStore interface
 */
public abstract class AbstractIndex<T extends Record> implements DataStore<T> {

    /**
     * Left null here, so size() fails until a subclass assigns a map.
     */
    protected SortedMap data;
    protected String viewName;
    protected Table<T> table;
    private DataNotifier notifier;

    public AbstractIndex(String vName) {
        viewName = vName;
        data = null;
        table = null;
        notifier = new NotificationManager();
    }

    @Override
    public DataNotifier getNotifier() {
        return notifier;
    }

    public String sortedBy() {
        return "<undefined>";
    }

    public String getName() {
        return viewName;
    }

    public int size() {
        return data.size();
    }
}
