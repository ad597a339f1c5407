package nop.osmc.edit;

import java.util.ArrayList;

import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Link;
import nop.ndsc.editor.LinkSelectionData;
import nop.ndsc.table.FieldLink;

/**
 * Selection of the map objects (MapItem) for a link, restricted to one topo type.
 */
public class ItemFilter extends LinkSelectionData<MapItem>
{
	private long type = -1;	// -1: alle

	/**
	 * Restrict the selection to a topo type (TopoClass id); -1 selects all.
	 */
	public void setType(long t) {
		type = t;
	}

	protected void readData(ArrayList<ComboContent> comboModel, View<MapItem> view, Link link, FieldLink field, Record rec) throws IllegalAccessException
	{
		MapItem item = view.goTop();
		while (!view.eof()) {
			if (passFilter(item.id, item))
				comboModel.add(new ComboContent(item.toString(), item.id));
			item = view.skip();
		}
	}

	protected boolean passFilter(long id, Record rec)
	{
		MapItem item = (MapItem) rec;
		return type == -1 || item.topo.getID() == type;
	}
}
