package nop.ndsc.data;

import java.lang.reflect.Field;

import nop.Log;
import nop.ndsc.Record;
import nop.ndsc.View;

/**
 * The data representation of an auxiliary table.
 *
 * @param <T> The type of record this links to.
 */
public class Link<T extends Record> implements DataObject {

    /** The linked object's id. */
    protected long id;

    /** The linked object. */
    protected T object;

    /** The view this field links to. */
    private View<T> link;

    /** The field to retrieve as link target. */
    protected Field target;

    /**
     * Creates a new Link instance.
     */
    public Link() {
        id=0;
        object=null;
    }

    /**
     * Creates a new Link instance.
     * @param org The link to copy.
     */
    public Link(Link<T> org) {
        id=org.id;
        // The copy starts with no cached record and fetches it again by id.
        object=null; // The object is immediately invalid.
        link=org.link;
        target=org.target;
    }

    /**
     * Retrieve the text of the linked object's target field.
     * @see DataObject#get()
     */
    public String get() {
        try {
            // A single space stands for "no record" and for any failure.
            if (getRecord()==null) {
                return " ";
            }

            // target must be a String field of the linked record; anything else fails, is logged,
            // and gives " ".
            return (String)target.get(object);
        } catch (Exception ex) {
            Log.fileLog("retrieving link target", ex);
            return " ";
        }
    }

    /**
     * Retrieve data from this link.
     * @param field The name of the field to retrieve from the link destination.
     * @return The value from the <code>field</code> of the link destination.
     * Use it only in apropiate situations, as it is slower than direct access
     * to the linked object's fields.
     */
    public Object get(String field) {
        try {
            if (getRecord()==null) {
                return null;
            }

            // Class.getField finds only public fields.
            Field access=object.getClass().getField(field);
            return access.get(object);
        } catch (Exception ex) {
            Log.fileLog("retrieving field "+field+"from link target", ex);
            return null;
        }
    }

    /**
     * Retrieve the linked object.
     * @return The instance of the object this field links to. The object
     * is retrieved if it is not already in memory. It may return
     * <code>null</code> if there is no object this is linked to.
     */
    public T getRecord() {

        // Ensure the linked object is up to date.

        if ((object!=null) && object.bDisabled) {
            // A disabled cached record is dropped and reloaded by id.
            object=null;
        }

        // Ids of 0 and below never load. setLink must have been called first.
        if ((id>0) && (object==null)) {
            object=link.gotoID(id);
        }

        // This can still be null when gotoID finds nothing; id is kept regardless.
        return object;
    }

    /**
     * Retrieve this link's id.
     * @return The ID. It may be non-zero even if there is no objects linked
     * to. This happens if the linked object has been deleted.
     */
    public long getID() {
        return id;
    }

    /**
     * Retrieve this link's target.
     * @return The target field. This is the field of the target table
     * containing the text.
     */
    public Field getTarget() {
        return target;
    }

    /**
     * Set the value from an id.
     * @param inID The link target's id.
     */
    public void set(long inID) {
        id=inID;
        // Every setter drops the cache, so the next getRecord loads the new target.
        object=null;
    }

    /**
     * Set the value from an object instance.
     * @param obj The target object.
     */
    public void set(T obj) {

        if (obj!=null) {
            // Only the id is taken; the passed object is not cached.
            id=obj.id;
        } else {
            id=0;
        }

        object=null;
    }

    /**
     * Set the value from another link.
     * @param obj The target link.
     */
    public void set(Link<T> obj) {
        id=obj.getID();
        object=null;
    }

    /**
     * Set up the link.
     * @param v The target view.
     * @param f The target field.
     */
    public void setLink(View<T> v, Field f) {
        link=v;
        target=f;
    }

    /**
     * Create a copy of this instance.
     * @return The cloned instance.
     * @throw CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; the clone shares the cached record, the view and the field.
        return super.clone();
    }

    /**
     * Is this link empty?
     * @return <code>True</code> if this instance is empty.
     */
    public boolean isEmpty() {
        return id==0;
    }

    /**
     * Invalidate the link target as the destination has changed.
     * The link will query the db again to retrieve the new instance.
     */
    public void invalidate() {
        object=null;
    }

    /**
     * Are both links equal?
     * @param target The instance this is compared to.
     * @return <code>True</code> if the ids are equal.
     */
    public boolean equals(Link target) {
        // These overloads compare ids only and do not override Object.equals.
        return id==target.id;
    }

    /**
     * Are both links equal?
     * @param target The instance this is compared to.
     * @return <code>True</code> if the ids are equal.
     */
    public boolean equals(Record target) {
        return id==target.id;
    }

    /**
     * Are both links equal?
     * @param targetId The instance's id this is compared to.
     * @return <code>True</code> if the ids are equal.
     */
    public boolean equals(long targetId) {
        return id==targetId;
    }

    /**
     * Retrieve the view.
     * @return The view that contains the link's destination.
     */
    public View getView() {
        return link;
    }

    /**
     * Print the link.
     * @return String representation of the link.
     */
    public String toString() {
        // Requires setLink; get() may load the record.
        return "==>"+link.getTable().getName()+" #"+id+" "+get();
    }
}
