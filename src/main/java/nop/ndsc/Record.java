package nop.ndsc;

import java.util.ArrayList;
import java.util.Set;

import nop.Log;
import nop.NopUtil;
import nop.gui.Lang;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLinked;
import nop.ndsc.table.FieldText;
import nop.ndsc.table.Header;
import nop.ndsc.table.PbfConnector;
import nop.ndsc.view.IndexBase;
import nop.ndsc.view.Key;

/** The Wrapper for database contents: The VIEW for a database
set of data...
Provides the basic canvas for any declarative database store...
*/
public abstract class Record implements Cloneable, FieldFlags {
    public long id;
    /** Color index for the swing GUI...
    */
    public long colorIndex;
    private Key key;

    public boolean bDisabled;
    private Header head;
    // original is used for restoring after cancel
    private Record original;
    private View editor;
    private boolean fullyLoaded;
    /**
     * Number of leading fields that copyFrom and loadDelayed skip.
     */
    public static final int RESERVED=2; // leading fields skipped by copyFrom and loadDelayed

    /** Declares the fields and indexes of this record type...
    */
    public abstract void define() throws NoSuchFieldException, IllegalAccessException;

    public String getIndexKey(int idx) {
        return null;
    }

    public void setHeader(Header h) {
        head = h;
    }

    /** Returns a view object used for editing the record: unused oteherwise...
    */
    public View getEditorView(){
        return editor;
    }

    /**
     * head must already be set by setHeader before define() calls this or the addField methods.
     */
    public void addIndexList(IndexBase... index){
        head.getTable().addIndexList(index);
    }

    public void addConnector(PbfConnector conn){
        head.addConnector(conn);
    }

    /**
    * Register the list of fiels given
    * Note that this version does NOT provide translation - see addFieldList.
    */
    public void addFieldListDirect(FieldBase... fields) throws NoSuchFieldException, IllegalAccessException {
        head.addFieldList(fields);
    }

    /**
    * The normal, local translating version is preferred if the fields are fit for translation.
    * Use addFieldListDirect for dynamically built fields.
    */
    public void addFieldList(FieldBase... fields) throws NoSuchFieldException, IllegalAccessException {
        // Fields are translated in the context of the concrete record class before registration.
        String context = Lang.getClassContext(getClass(), null, false);
        for (int i=0; i < fields.length; i++){
            fields[i].translate(context);
        }
        head.addFieldList(fields);
    }

    // every field copies its own content into the clone...
    public Object clone(){
        try {
            // super.clone() copies references only. Each field then copies its own content into
            // the clone. id, key, head, original and editor are shared as they are.
            Record rec = (Record)super.clone();
            for (Object o : head.getFields()){
                FieldBase field = (FieldBase)o;
                field.copy(rec);
            }
            return rec;
        }
        catch (Exception ex){
            Log.fileLog("cloning record", ex);
            // Callers of clone, copyForView and copy get null on failure.
            return null;
        }
    }

    /** Returns an editable copy of this record for displaying in given view...
        o.getEditorView == v
    */
    public Record copyForView(View v) {
        Record rec = (Record)clone();
        // The copy remembers its source for restoring after cancel. It is bound to v so that
        // update and delete accept it.
        rec.original = this;
        rec.editor = v;
        return rec;
    }

    /** Returns the Header with introspection data (fields, indexes, name etc.)
    *  for this Record instance to be found in tables.
    */
    public Header getHeader() {
        return head;
    }

    public void setEditView(View v){
        editor = v;
    }

    public boolean isEditView(View v){
        return (editor == v);
    }

    public Record getOriginal(){
        return original;
    }

    /** Updates a record and returns the records new ID (interesting for newly created records).
    */
    public long update(){
        // Only records bound to a view, via copyForView or setEditView, can be updated.
        if ((head == null) || (editor == null)) throw new IllegalArgumentException("record not linked to a table");
        onChange();
        long id = head.getTable().updateRecord(this);
        // After a successful update there is nothing left to restore.
        original = null;
        return id;
    }

    /** Appends a string representing the ID of this Record to target.
    */
    public void getIDString(StringBuffer target) {
        NopUtil.formatInt(id, 10, target);
    }

    /** Returns a string representing the ID of this Record.
    */
    public String getIDString() {
        return NopUtil.formatInt(id, 10);
    }

    /** Returns an index-key as ID with uniquifier.
    */
    public Key getKey(){
        if (key == null) {
            if (id == 0) throw new IllegalStateException("Attempted to create index key for newly created Record without id.");
            // The key is created once and cached. copy() clears it so a copy gets its own.
            key = new Key(id);
        }
        return key;
    }

    @Deprecated
    public boolean isLocked(){
        // Kept for callers only: never locked, and lock() always succeeds.
        return false;
    }

    @Deprecated
    public boolean lock(){
        return true;
    }

    @Deprecated
    public void unlock(){
    }

    /** Deletes this record from its table; onDelete can be overwritten
        in subclasses to handle linked records.
    */
    public void delete(){
        if ((head == null) || (editor == null)) throw new IllegalArgumentException("record not linked to a table");
        onDelete();
        head.getTable().deleteRecord(this);
    }

    public Record copy(){
        Record rec = (Record)clone();
        // id 0 marks the copy as not yet stored; getKey refuses such records. head and editor are
        // kept from the clone.
        rec.id = 0;
        rec.original = null;
        rec.bDisabled = false;
        rec.key = null;
        return rec;
    }

    public void copyFrom(Record data) throws IllegalAccessException {
        copyFrom(data, null);
    }

    /**
     * Copies all fields from data into this object, except links, and except for those whoses names are in excludes.
     * Only fields with matching names are copied. A field failing to copy is printed and skipped.
     * @param data
     * @param excludes
     * @throws IllegalAccessException
     */
    public void copyFrom(Record data, Set<String> excludes) throws IllegalAccessException {
        String name;
        FieldBase field, dataField;
        ArrayList<FieldBase> fields = head.getFields();
        // The first RESERVED fields are never copied.
        for (int i = RESERVED; i < fields.size(); i++){
            field = fields.get(i);
            name = field.getName();
            if (! (field instanceof FieldLinked)) {
                if ((excludes == null) || (! excludes.contains(name))) {
                    try {
                        dataField = data.head.getField(name);
                    }
                    catch (IllegalArgumentException e) {
                        // getField signals a missing name with IllegalArgumentException, so fields
                        // absent from data are skipped.
                        dataField = null; // no such field in data
                    }
                    if (dataField != null) {
                        try{
                            field.setValue(this, dataField.getValue(data));
                        }
                        catch (Exception e) {
                            // A field that fails is printed and skipped, and the remaining fields
                            // are still copied.
                            System.out.println(field.getName());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public String toString() {
        return "Record #" + id;
    }

    public void loadDelayed(){
        // The delayed content is read only once per record.
        if (fullyLoaded) return;
        try {
            // Storage is reset before any delayed text is read.
            FieldText.storage.reset();
            String cont;
            ArrayList<FieldBase> fields = head.getFields();
            for (int i = RESERVED; i < fields.size(); i++){
                FieldBase field = fields.get(i);
                if (field instanceof FieldLinked){
                    ((FieldLinked)field).updateDelayedLinked(this);
                }
                else if (field.getFlag(DELAYED)){
                    cont = (String)field.getAccessor().get(this);
                    // A delayed text field holds DELAYED_MARK until its real text is read.
                    if (cont.equals(FieldText.DELAYED_MARK)){
                        ((FieldText)field).readText(this);
                    }
                }
            }
            // Set only when every field succeeded, so a failed load is retried on the next call.
            fullyLoaded = true;
        }
        catch (Exception ex){
            Log.fileLog("loading delayed text fields", ex);
        }
    }

    // Overwrite this if needed; called by update()
    protected void onChange(){
        // intentionally left blank
    }

    // Overwrite this if needed; called by delete()
    protected void onDelete(){
        // intentionally left blank
    }
}
