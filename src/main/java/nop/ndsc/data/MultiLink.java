package nop.ndsc.data;

import java.lang.reflect.Field;

import nop.ndsc.Record;
import nop.ndsc.table.FieldMultiLink;

/**
 * The data representation of multiple auxiliary tables.
 */
public class MultiLink extends Link {

    /**
     * The id of the linked table.
     */
    private long tableID;

    /** The id of the linked object. */
    private long linkID;

    /** The fiels this is linked to. */
    private FieldMultiLink fieldDef;

    /**
     * Retrieve the linked object.
     * @see Link#getRecord()
     */
    public Record getRecord() {

        // Ensure the linked object is up to date.

        if ((object!=null) && object.bDisabled) {
            object=null;
        }

        if ((id>0) && (object==null)) {
            splitID();
            // The last two digits of id pick the table and the rest is the record id; e.g. 4203 is
            // record 42 in table 3.
            object=fieldDef.getLink(tableID).gotoID(linkID);
        }

        return object;
    }

    /**
     * Set the value from an object instance.
     * @param obj The target object.
     */
    public void set(Record obj) {

        if (obj!=null) {
            linkID=obj.id;
            // With a null obj, tableID keeps its old value, but combineID still yields 0.
            tableID=fieldDef.getTable(obj);
        } else {
            linkID=0;
        }

        combineID();
        object=null;
    }

    /**
     * Set the id of the linked object.
     * @param inID The concatenated id of the table and linked object.
     */
    public void set(long inID) {

        if (inID!=0) {

            // A nonzero id below 100 would hold record id 0, so it is rejected.
            if (inID<100) {
                throw new IllegalArgumentException(
                          "invalid MultiLink id detected: "+inID);
            }
        }

        super.set(inID);
    }

    /**
     * Set up the link.
     * @param def The multi link.
     * @param f The target field.
     */
    public void setLink(FieldMultiLink def, Field f) {
        // No view is kept here; the table is looked up from fieldDef for each id.
        fieldDef=def;
        target=f;
    }

    /**
     * Are both links equal?
     * @param target The instance this is compared to.
     * @return <code>True</code> if the ids are equal.
     */
    public boolean equals(Record target) {
        // splitID first refreshes tableID and linkID from id.
        splitID();
        return (linkID==target.id) && (tableID==fieldDef.getTable(target));
    }

    /**
     * Split up the id.
     */
    private void splitID() {
        tableID=id%100;
        linkID=id/100;
    }

    /**
     * Combine the linked table with the id.
     */
    private void combineID() {

        if (linkID>0) {
            // Packs as linkID*100 + tableID, so tableID must be in 0..99.
            id=linkID*100+tableID;
        } else {
            id=0;
        }
    }

    /**
     * Print the link.
     * @return String representation of the link.
     */
    public String toString() {
        splitID();
        return "==> #"+id+" "+get();
    }
}
