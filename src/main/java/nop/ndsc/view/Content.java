/*
 * Index that keeps a table's records in a TreeMap keyed by each record's key, so iteration runs in
 * id order. Each change to the map is reported to the attached sinks, and edits and deletions mark
 * the superseded record version as disabled.
 */
package nop.ndsc.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import nop.Log;
import nop.gui.Lang;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLinked;

/**
 * spezielle Index Klasse für die unsortierte Anzeige,
 * die Records werden nur nach ihrer id geordnet.
 */
public class Content<T extends Record> extends AbstractIndex<T> {

    /**
     * A single reusable key for delete and update lookups; it is reset to the record's id before
     * each use.
     */
    private Key tmpKey;

    public Content(Table<T> tab) {
        super(Lang.translate("ndsc", "Content.unsorted", "unsortiert"));
        data = new TreeMap<>();
        table = tab;
        tmpKey = new Key(0L);
    }

    @Override
    public Collection<T> getData() {
        return (Collection<T>) data.values();
    }

    public void clear() {
        data.clear();
        getNotifier().notify(ALL, null, null, 0);
    }

    public void add(T rec) {
        data.put(rec.getKey(), rec);
        getNotifier().notify(ADD, rec, null, 0);
    }

    public void delete(T rec, T prev) {
        tmpKey.setValue(rec.id);
        data.remove(tmpKey);
        getNotifier().notify(DELETE, rec, prev, 0);
        // Set after the notification, so sinks still see the previous version enabled. prev must
        // be non-null.
        prev.bDisabled = true;
    }

    public void update(T rec, T prev) {
        tmpKey.setValue(rec.id);
        data.put(tmpKey, rec);
        getNotifier().notify(EDIT, rec, prev, 0);
        prev.bDisabled = true;
    }

    @Override
    public String sortedBy() {
        return "id";
    }

    public boolean contains(Key key) {
        return data.containsKey(key);
    }

    @Override
    public String getDescription() {
        return "Unsortiert";
    }

    public void refreshMirrors() {
        // collect the linked fields flagged as mirrors
        ArrayList<FieldBase> mirrors = new ArrayList<>();
        for (FieldBase field : table.getHeader().getFields()) {
            // Only linked fields that carry the MIRROR flag qualify; if there are none, the pass
            // over the records is skipped.
            if (field instanceof FieldLinked && field.getFlag(FieldFlags.MIRROR)) {
                mirrors.add(field);
            }
        }
        if (mirrors.isEmpty()) {
            return;
        }
        try {
            for (T rec : (Collection<T>) data.values()) {
                for (FieldBase mirror : mirrors) {
                    // Only the rendering call is made; the text it returns is not used. Any
                    // exception stops the whole pass and is logged once.
                    mirror.renderValue(rec);
                }
            }
        } catch (Exception ex) {
            Log.fileLog("updating mirrors", ex);
        }
    }

}
