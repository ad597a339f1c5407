/*
 * Hands out record IDs for one table. prepareLoad resets the tracked range, load is called for
 * each existing ID, and finishLoad fixes up the case where none was found. getID then takes IDs
 * below minID first and above maxID second. The name and limits are persisted through the fields
 * declared in define, while minID and maxID live only in memory.
 */
package nop.ndsc;

import javax.swing.JOptionPane;

import nop.Log;
import nop.gui.Lang;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;

/** Allocates record IDs for a table, optionally within a number range...
*/
public class IDManager extends Record{
    public String name;
    public long count;
    public long lowerLimit;
    public long upperLimit;
    /**
     * Lowest and highest loaded ID inside the limits, filled by load and not among the persisted
     * fields.
     */
    public long minID, maxID;
    private boolean limitedLow, limitedHigh;
    private boolean update; // default is true...
    
    public IDManager(){
        update = true;
    }
    
    public IDManager(boolean newUpdate){
        update = newUpdate;
    }
    
    public long update(){
        // With update false the record is never written and 0 is returned.
        if (update){
            lock();
            return super.update();
        }
        else return 0;
    }
    
    public void define() throws NoSuchFieldException, IllegalAccessException {
        FieldBase field[] = {
            new FieldString("name", "Tabelle"),
            new FieldLong("count", "Anzahl Datensätze"),
            new FieldLong("lowerLimit", "Untergrenze"),
            new FieldLong("upperLimit", "Obergrenze")
        };
        addFieldListDirect(field);
        Index index[] = {
            new Index("nach Name", "name")
        };
        addIndexList(index);
    }

    public void prepareLoad(){
        minID = Long.MAX_VALUE;
        maxID = 0;
        // a limit of 0 means unlimited
        limitedLow = (lowerLimit > 0);
        limitedHigh = (upperLimit > 0);
    }

    /** This can be used to reset the load data (e.g. for reloading data)...
     */
    public void clear(){
        prepareLoad();
        finishLoad();
    }

    public void load(long id){
        // Both bounds are exclusive: with lowerLimit 100 and upperLimit 200, only IDs 101 to 199
        // are counted.
        if ((! limitedLow) || (id > lowerLimit)) {
            if ((! limitedHigh) || (id < upperLimit)) {
                if (id > maxID) maxID = id;
                if (id < minID) minID = id;
            }
        }
    }
    
    /** setzt für den Fall von unbenutzten Nummernkreisen minID und maxID
        auf einen "Beispielwert".
    */
    public void finishLoad(){
        // minID above maxID means no ID was loaded. With lowerLimit 1000, both become 1000, so the
        // first getID returns 1001.
        if (minID > maxID){
            if (limitedLow) {
                minID = lowerLimit;
                maxID = minID;
            }
            else {
                minID = 0;
            }
        }
    }

    public long getID(){
        long id = 0;
        // check for untere Grenze...
        if (limitedLow) {
            // Keeps a margin of two above the limit: minID 105 with lowerLimit 100 yields 104, but
            // minID 102 falls through to the upper end.
            if (minID > lowerLimit + 2) {
                id = --minID;
            }
        }
        else {
            if (minID > 2) {
                id = --minID;
            }
        }
        // 0 marks that nothing could be taken below minID.
        if (id == 0) {
            if (limitedHigh) {
                if (maxID < upperLimit) {
                    id = ++maxID;
                }
            }
            else id = ++maxID;
        }
        // Both directions are exhausted, yet an ID above upperLimit is still returned.
        if (id == 0) {
            Log.error("Nummernkreis für Tabelle " + name + " erschöpft.");
            JOptionPane.showMessageDialog(null,
                Lang.translate("ndsc", "IDManager.outOfNumbers", "Nummerkreis für Tabelle ${1} erschöpft!", name),
                Lang.translate("ndsc", "IDManager.title", "ID Manager"),
                JOptionPane.ERROR_MESSAGE);
            // range exhausted: continue above the upper limit
            id = ++maxID;
        }
        return id;
    }
}
