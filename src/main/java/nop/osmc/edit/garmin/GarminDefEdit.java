/*
 * Swing form for a GarminDef with a topo choice, start and end IDs with sub-IDs as two-character
 * masked fields, the extended flag, the name, a scrolling description and the fixed flag. When a
 * selection changes, the sub-ID fields are shown only for the point topo class.
 */
package nop.osmc.edit.garmin;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.osmc.edit.TopoClass;

public class GarminDefEdit extends Editor<GarminDef>
{
	public JTextField name;
	public JComboBox topo;
	public JFormattedTextField startID, startSub, endID, endSub;
	public JTextArea comment;
	public JCheckBox fixed, extended;
	
	
	public GarminDefEdit(Table<GarminDef> tbl)
	{
		super(tbl);
	}

	
	public void define(JPanel frame, JPanel pane)
	{
		line("Typ", new Object[] { topo=new JComboBox(), "ID (Hexadezimal)", startID=getFieldForMask("HH"), startSub=getFieldForMask("HH"),
									"-", endID=getFieldForMask("HH"), endSub=getFieldForMask("HH"), extended=new JCheckBox("Erweitert") });	
		line("Garmin Name", name=new JTextField());
		
		comment=new JTextArea(5, 40);
		line("Beschreibung", new JScrollPane(comment, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		
		line("Eingenschaften", new Object[] { fixed=new JCheckBox("unveränderlich") });
	}

	
	/**
	 * The check runs the same way whatever field changed, since the field argument is not used.
	 */
	@Override public void selectionChanged(String field, JComponent editor, GarminDef rec)
	{
		// nur die erste Topo-Auswahl hat Sub-IDs
		boolean hasSubType=topo.getSelectedIndex()==TopoClass.POINT; 
		startSub.setVisible(hasSubType);
		endSub.setVisible(hasSubType);
		
		if(!hasSubType)
		{
			startSub.setValue("");
			endSub.setValue("");
		}
	}

}
