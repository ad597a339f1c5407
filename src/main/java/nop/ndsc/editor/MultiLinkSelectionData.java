/*
 * Fills a link selector with entries gathered from every view of a FieldMultiLink, labelling each
 * entry by the base link's target field.
 */
package nop.ndsc.editor;

import java.lang.reflect.Field;
import java.util.ArrayList;

import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldMultiLink;

/** 
 * Collect Data for selecting a multiple link.
 */
public class MultiLinkSelectionData <T extends Record> extends LinkSelectionData<T> {


    /** 
     * Combine data from several Views.
     */
    protected void readData(ArrayList<ComboContent> comboModel, View<T> baseView, Link baseLink, FieldLink field, Record rec) 
            throws IllegalAccessException
    {
        String value = null;
        Field target = baseLink.getTarget();

        View[] link = ((FieldMultiLink)field).getLinks();

        for (int v=0; v<link.length; v++) {
            Record item = link[v].goTop();

            while (!link[v].eof()) {
                // The combo id packs the view index into the last two decimal digits: record 42
                // from the third view (v = 2) becomes 4202, and translate returns that packed
                // value.
                if (passFilter(item.id*100+v, item)) {
                    value = (target.get(item)).toString();
                    comboModel.add(new ComboContent(value, item.id*100+v));
                }
                item = link[v].skip();
            }
        }
    }

}
