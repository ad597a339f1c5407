/*
 * Adds an "Elemente anzeigen" entry to the layer list's context menu when exactly one row is
 * selected and that layer's type ID is below 3 (points, polygons, lines). The entry opens the
 * MapRule list filtered to that layer's id. define binds the shared order handler's move keys to
 * the list.
 */
package nop.osmc.edit.mapnik;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nop.gui.MenuAction;
import nop.ndsc.View;
import nop.ndsc.lister.Lister;
import nop.ndsc.lister.ListerHookAdapter;
import nop.ndsc.lister.ListerPanel;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;

/**  Kontextmenü in der Übersicht
 */
public class LayerListerHook  extends ListerHookAdapter<Layer>
{

public boolean  popupStart(JPopupMenu menu, JTable table, View<Layer> view, int rowCount, int row)
{  if(rowCount == 1 )
        { Layer layer= view.goTo(row);
          // Only POINT, POLYGON and LINE layers (IDs 0 to 2) get the entry.
          if(layer.type.getID() < 3)
            { menu.add(new MenuAction("Elemente anzeigen"){ public void act()
                { Lister<MapRule> lister= MapComposer.tblMapRule.getLister();
                  View<MapRule>   v= lister.getPanel().getView();
                  // Clears earlier filters so filters from a previously chosen layer do not stack.
                  v.clearFilter();
                  v.addFilter("layer", layer.id);
                  lister.setVisible( true);
                }}.getItem());
              // Returns true only when the entry was added, and false in every other case.
              return true;
            }
        }//if
  return false;
}//popupStart

public void  define(ListerPanel<Layer> lister)
{
  Layer.orderHandler.defineMoveKeys( lister);
}//define

}//class
