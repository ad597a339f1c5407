/*
 * Form for a Segment with region and name fields, then the minimum and maximum longitude and
 * latitude on two rows, each pair separated by a dash.
 */
package nop.osmc.edit.garmin;

import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.osm.Segment;

public final class SegmentEdit extends Editor<Segment>
{
	public JTextField name, region;
	public JTextField lonMin, lonMax, latMin, latMax;

	public SegmentEdit(Table<Segment> tbl)
	{
		super(tbl);
	}

	
	public void define(JPanel frame, JPanel pane)
	{
		line("Region", region=new JTextField());
		line("Name", name=new JTextField(20));		
		line("Länge", new Object[] { lonMin=new JTextField(8), " - ", lonMax=new JTextField(8) });
		line("Breite",  new Object[] { latMin=new JTextField(8), " - ", latMax=new JTextField(8) });
	}
}
