/*
 * Abstract base for the application's menu actions, plus static factories that each wrap an
 * anonymous MenuAction and return its menu item: cancel without saving, save and quit, save, list
 * a table, and show a table as a tree. The factories need no subclass instance. Their actions
 * delegate to NDSC, to the table's Lister or to a new TreeEdit.
 */
package nop.ndsc;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import nop.gui.Lang;
import nop.gui.MenuAction;
import nop.ndsc.lister.Lister;
import nop.ndsc.lister.TreeEdit;

/** This is meant to provide a basic framework
    required for most every NDSC application...
*/
public abstract class NDSCMenuAction extends MenuAction {

    public NDSCMenuAction(String name) {
        super(name);
    }

    /** Returns an menu item for clean shutdown without store
    */
    public static JMenuItem getCancelAction(String nameIn){
        return new MenuAction(nameIn){
            public void act() {
                // showConfirmDialog returns 0 for the Yes option, so only Yes exits; No or closing
                // the dialog leaves the program running.
                if (0 == JOptionPane.showConfirmDialog(
                    null,
                    Lang.translate("ndsc",
                        "NDSCMenuAction.cancelWarning",
                        "Alle Änderungen seit dem Programmstart bzw. dem\nletzten Speichern gehen verloren.\n\nSind Sie sicher?"
                    ),
                    Lang.translate("ndsc", "NDSCMenuAction.cancel", "Abbruch ohne Speichern"),
                    JOptionPane.YES_NO_OPTION)
                ){NDSC.exit();}
            }
        }.getItem();
    }

    public static JMenuItem getSaveQuitAction(String nameIn){
        return new MenuAction(nameIn){
            public void act() {
                NDSC.saveAndQuit();
            }
        }.getItem();
    }

    public static JMenuItem getSaveAction(String nameIn){
        return new MenuAction(nameIn){
            public void act() {
                NDSC.save();
            }
        }.getItem();
    }

    /**
    * Return an action which shows a list of all records installed for the
        associated view.
    */
    public static JMenuItem getListAction(final Table table){
        return new MenuAction(table.getViewName()){
            public void act() {
                Lister list = table.getLister();
                // Clearing the filter makes the list show all records rather than the subset of an
                // earlier filter.
                list.getView().clearFilter();
                list.setVisible(true);
            }
        }.getItem();
    }

    public static JMenuItem getTreeAction(final Table table, final String parent, final String show){
        return new MenuAction("Baum " + table.getViewName()){
            public void act() {
                // A new TreeEdit is built on each activation, with parent and show passed through
                // unchanged.
                TreeEdit tree = new TreeEdit(table, parent, show);
                tree.setVisible(true);
            }
        }.getItem();
    }
}
