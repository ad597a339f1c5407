package nop.ndsc;

import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;

/** Keeps generic values for application in form of a simple substitute
    for a small ini file...
*/
public class Setting extends Record {
    
    /**
     * The name is the lookup key (index "nach Name"). val1 to val4 are free numbers; layouts store
     * x, y, width and height there.
     */
    public String name = "";
    public long val1 = 0, val2 = 0, val3 = 0;
    /**
     * Like the others, defaults to 0.
     */
    public long val4;

    public void define() throws NoSuchFieldException, IllegalAccessException {
        FieldBase field[] = {
            new FieldString("name", "Einstellung"),
            new FieldLong("val1", "Wert1"),
            new FieldLong("val2", "Wert2"),
            new FieldLong("val3", "Wert3"),
            new FieldLong("val4", "Wert4"),
        };
        addFieldListDirect(field);
        Index index[] = {
            new Index("nach Name", "name")
        };
        addIndexList(index);
    }
}
