package nop.ndsc;

import nop.Log;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.view.IndexBase;

/** Note: single and multiple field indices are slightly (insignificant) different.
    Because IndexNode uses direct comparison on the strings
    the intermediate tab char can cause obscure cases of falsly equal
    column values, to make things worse with a different sort order
    as if searching with the value.
*/
public class Index extends IndexBase{
    private String[] fieldName;
    private FieldBase[] field;
    // fields whose name is prefixed with '$' are indexed numerically
    private boolean[] numericIndex;

    // Index key is reusable, see getIndexKey...
    private static StringBuffer key = new StringBuffer(50);

    /**
     * The field names may carry a '$' prefix, which is resolved in parseFields.
     */
    public Index(String vName, String... fName) {
        super(vName);
        fieldName = fName;
        field = null; // resolved lazily by parseFields
    }

    /** Convenience Wrapper for single column index...
     */
    public Index(String vName, String fName){
        this(vName, new String[] {fName});
    }
    
    /** Returns a short description listing the view names of the index fields.
    */
    @Override
    public String getDescription() {
        // Fields are resolved on first use through the table's header, so the table must be set
        // before then.
        if (field == null) parseFields();
        // key is static and shared by all Index instances. It must stay locked from setLength(0)
        // until toString().
        synchronized (key) {
            key.setLength(0);
            // Assumes at least one index field.
            key.append(field[0].getViewName());
            for (int i = 1; i < field.length; i++) {
                key.append(", ");
                key.append(field[i].getViewName());
            }
            return key.toString();
        }
    }
    
    private void parseFields() {
        numericIndex = new boolean[fieldName.length];
        field = new FieldBase[fieldName.length];
        for (int i = 0; i < fieldName.length; i++){
            String name = fieldName[i];
            // The '$' is stripped and written back into fieldName. From then on sortedBy returns
            // the bare name, and parsing never sees the prefix again.
            if (name.startsWith("$")) {
                numericIndex[i] = true;
                name = name.substring(1);
                fieldName[i] = name;
            }
            field[i] = table.getHeader().getField(name);
            // A field flagged NO_SORT cannot take part in an index.
            if (field[i].getFlag(FieldFlags.NO_SORT)) {
                throw new IllegalArgumentException("Field " + field[i].getViewName() + " not suitable for index");
            }
        }

    }

    /** Used by IndexNode to sort/reference owners */
    @Override
    protected String getIndexKey(Record rec) throws IllegalAccessException{
        if (field == null) parseFields();
        synchronized (key) {
            try{
                key.setLength(0);
                field[0].getKey(rec, key, numericIndex[0]);
                for (int i = 1; i < field.length; i++){
                    // Tab separates the columns, so a tab inside a value can blur column
                    // boundaries.
                    key.append('\t');
                    field[i].getKey(rec, key, numericIndex[i]);
                }
                // The record ID is appended last, so records with equal column values still get
                // distinct keys, e.g. "Meier\tHans\t" plus the ID.
                key.append('\t');
                rec.getIDString(key);
            }
            catch (Exception e){
                // On failure the partly built key is still returned.
                Log.log("creating index key for " + rec + " in " + rec.getHeader().getTable().getViewName(), e);
            }
            return key.toString();
        }
    }

    /** Returns the name of the first index field.
    */
    public String sortedBy(){
        return fieldName[0];
    }
}
