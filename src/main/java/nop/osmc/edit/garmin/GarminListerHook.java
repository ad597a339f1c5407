/*
 * Adds a popup entry to a list of map items that copies the chosen item's id into the "garmin"
 * field of the map rule editor.
 */
package nop.osmc.edit.garmin;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nop.gui.MenuAction;
import nop.ndsc.View;
import nop.ndsc.lister.ListerHookAdapter;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRuleEdit;

public class GarminListerHook extends ListerHookAdapter<MapItem>
{
	public boolean popupStart(JPopupMenu popup, JTable table, final View<MapItem> view, int rowCount, final int row)
	{
		// The entry is offered only when rowCount is 1; returning false adds nothing to the popup.
		if(rowCount==1)
		{
			popup.add(new MenuAction("Typ in mkMap Regel benutzen") { 
				public void act()
				{
					MapRuleEdit editor=(MapRuleEdit)MapComposer.tblMapRule.getEditor();
					// Nothing happens unless the map rule editor is open; the view is moved to the
					// row first, so item is that row's record.
					if(editor.isVisible())
					{
						MapItem item=view.goTo(row);
						editor.setValue("garmin", item.id);
					}
				}
			}.getItem());
			
			return true;
		}
		else
			return false;
	}

}
