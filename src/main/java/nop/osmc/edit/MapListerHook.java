package nop.osmc.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nop.gui.MenuAction;
import nop.ndsc.View;
import nop.ndsc.lister.ListerHookAdapter;
import nop.ndsc.lister.ListerPanel;
import nop.osmc.MapComposer;
import nop.osmc.edit.convert.ConversionEdit;

/**
 * Lister hook for map rules. Its context menu, for a single selected row, copies the rule's tag
 * and value into the conversion editor when that editor is open. It also binds the order handler's
 * move keys and Ctrl with keypad plus or minus to step the selected rule's zoom.
 */
public class MapListerHook extends ListerHookAdapter<MapRule>
{

	/**
	 * Adds the menu entry and returns true only when exactly one row is selected.
	 */
	public boolean popupStart (JPopupMenu popup, JTable table, View<MapRule> view, int rowCount, int row)
	{
		if (rowCount == 1)
		{
			final MapRule rule = view.goTo (row);
			popup.add (new MenuAction ("Regel für Ersetzung benutzen")
			{
				public void act ()
				{
					ConversionEdit editor = (ConversionEdit) MapComposer.tblConversion.getEditor ();
					// Values are only copied into an editor that is currently showing.
					if (editor.isVisible ())
					{
						editor.setValue ("olTag", rule.tag);
						editor.setValue ("outline", rule.value);
					}
				}
			}.getItem ());
			return true;
		}
		return false;
	}

	
	
	public void define (final ListerPanel<MapRule> lister)
	{
		MapRule.orderHandler.defineMoveKeys (lister);
		
		lister.addKey (KeyEvent.VK_ADD, KeyEvent.CTRL_MASK, new ActionListener()
		{
			public void actionPerformed (ActionEvent e) { changeZoom (lister, 1); }
		});
		
		lister.addKey (KeyEvent.VK_SUBTRACT, KeyEvent.CTRL_MASK, new ActionListener()
		{
			public void actionPerformed (ActionEvent e) { changeZoom (lister, -1); }
		});
	}
	

	/**
	 * Zoom stays within 1 to 24: a rule at 24 plus 1 gives 25 and is left alone. The record is
	 * locked before the change and saved with update().
	 */
	private void changeZoom (ListerPanel<MapRule> lister, int dir)
	{
		JTable list = lister.getList ();
		if (list.getSelectedRowCount() == 1)
		{
			int row = list.getSelectedRow ();
			View<MapRule> v = lister.getView();
			MapRule current = v.goTo (row);
			int zoom = (int) current.zoom + dir;
			if (zoom > 0 && zoom < 25)
			{
				current.lock ();
				current.zoom = zoom;
				current.update ();
			}
		}
	}	
	
}
