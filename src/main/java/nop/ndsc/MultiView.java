package nop.ndsc;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;

public class MultiView{
    private String name;
    private Vector views;

    public MultiView(String nameIn){
        name = nameIn;
        views = new Vector();
    }

    public void add(View view){
        views.add(view);
    }

    public String[] getTableList() {
        String tl[] = new String[views.size()];
        for (int i=0; i < views.size(); i++){
            tl[i] = ((View)views.elementAt(i)).getTable().getName();
        }
        return tl;
    }

    /** Returns a menu representing this view bundle.
    */
    public JMenu getMenu() {
        JMenu m = new JMenu(name);
        for (int i=0; i < views.size(); i++){
            m.add(NDSCMenuAction.getListAction(((View)views.elementAt(i)).getTable()));
        }
        return m;
    }

    public void enableNotification(boolean val){
        for (int i=0; i < views.size(); i++){
            ((View)views.elementAt(i)).getTable().enableNotification(val);
        }
    }

    public void setIndex(String name){
        for (int i=0; i < views.size(); i++){
            ((View)views.elementAt(i)).setIndex(name);
        }
    }

    public View getView(long moduleID){
        // moduleID is used directly as the position in views.
        return (View)views.get((int)moduleID);
    }

    /** View identifizieren mit Bezug auf table
    */
    public View getViewFromID(long id) {
        // The last two decimal digits are the view position, as produced by getID and combine.
        return (View)views.get((int)(id % 100)); // See getID
    }

    /** Returns the position of the view showing the same table, or -1.
    */
    public int indexOf(View view){
        Table table = view.getTable();
        for (int i=0; i < views.size(); i++){
            // Compares tables by identity, so any view of the same table matches.
            if (((View)views.get(i)).getTable() == table) return i;
        }
        return -1;
    }

    /** Returns the position of the view of the record's editor view.
    */
    public int indexOf(Record rec){
        return indexOf(rec.getEditorView());
    }

    public int size() {
        // Counts records across all tables, not views.
        int total = 0;
        for (int i=0; i < views.size(); i++){
            total += ((View)views.get(i)).getTable().size();
        }
        return total;
    }

    /** Returns an iterator of all views
    */
    public Iterator iterator() {
        return views.iterator();
    }

    /** Returns an global record id for comibation of tableID and recordID per table
    */
    public static long combine(long tableID, long recID) {
        // tableID must be 0 to 99 to survive the split. combine(3, 42) = 4203; getTableID gives 3
        // and getRecordID gives 42.
        return recID * 100 + tableID;
    }
    public static long getTableID(long id) {
        return id % 100;
    }
    public static long getRecordID(long id) {
        return id / 100;
    }
    public long getID(Record rec){
        // The record's editor view must show a table of this bundle, because its position becomes
        // the two low digits.
        return rec.id * 100 + indexOf(rec);
    }
}
