package nop.ndsc.editor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;

import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;

/** Collect Data for selecting a link.
 * Works with any Link.
 */
public class LinkSelectionData<T extends Record> {

    /** For combo */
    private long[] idList;


    /** Hook for subclasses; does nothing here.
     */
    public void define(FieldLink field, View<T> view) {}

    /** Build the selector data.
     */
    public DefaultComboBoxModel update(View<T> view, Link link, FieldLink field, Record rec) 
            throws IllegalAccessException {
        ArrayList<ComboContent> comboModel = new ArrayList<ComboContent>(view.size());
        
        // Make a selector with 0 element if not mandatory field
        if (!field.getFlag(FieldFlags.REQUIRED)) {
            // Lets the user clear a non-required link. The empty key sorts first and maps to id 0.
            comboModel.add(new ComboContent("", 0));
        }

        readData(comboModel, view, link, field, rec);

            
        // idList is filled after sorting, so a combo index always points to the matching id.
        Collections.sort(comboModel);
        // Rebuilt on every update; translate and indexOf need update to have run once.
        idList = new long[comboModel.size()];
        String[] keys = new String[comboModel.size()];
        int i = 0;
        for (ComboContent content : comboModel) {
            keys[i] = content.getKey();
            idList[i] = content.getId();
            i++;
        }

        return new DefaultComboBoxModel(keys);
    }

    /**
     * Collect the combo entries from the view.
     */
    protected void readData(ArrayList<ComboContent> comboModel, View<T> view, Link link, FieldLink field, Record rec) 
        throws IllegalAccessException 
    {
        String value = null;
        Field target = link.getTarget();
        T item = view.goTop();
        while (!view.eof()) {
            if (passFilter(item.id, item)) {
              // Uses toString of the target field, so a null value in a record throws.
              value = (target.get(item)).toString();
              comboModel.add(new ComboContent(value, item.id));
            }
            item = view.skip();
        }
    }

    /** Translate a Combo index value to an Id
    */
    public long translate(int idx) {
        // No selection (-1) maps to id 0, the same as the empty entry.
        if (idx < 0) {
            return 0;
        }
        return idList[idx];
    }

    /** Translate an Id to a Combo index value */
    public int indexOf(long id) {
        // Linear search returning the first match, or -1 if the id is not listed.
        for (int i=0; i<idList.length; i++) {
            if (idList[i] == id) {
              return i;
            }
        }
        return -1;
    }

    /**
     * Filter hook; subclasses return false to leave a record out.
     */
    protected boolean passFilter(long id, Record rec) {
        return true;
    }

    /** Content of a Combo */
    protected class ComboContent implements Comparable {
        /** Key and Id */
        private String key;
        private long id;

        public ComboContent(String key, long id) {
            this.key = key;
            this.id = id;
        }

        /** Compare me with another element */
        public int compareTo(Object o) {
            if (o instanceof LinkSelectionData.ComboContent) {
                // Plain String order, so it is case-sensitive and uppercase sorts before
                // lowercase.
                return key.compareTo (((ComboContent)o).key);
            }
            throw new IllegalArgumentException("Can only compare with same class");
        }

        public String getKey() {
            return key;
        }

        public long getId() {
            return id;
        }
    }
}
