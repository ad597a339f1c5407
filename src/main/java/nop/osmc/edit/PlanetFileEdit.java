/*
 * Swing form for one planet file's name, size, download address and bounding box; saving it clears
 * the record's warning color.
 */
package nop.osmc.edit;

import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

/**
 * Regional planet data source.
 */
public final class PlanetFileEdit extends Editor<PlanetFile> {
	public JTextField name, url, size, lonMin, lonMax, latMin, latMax;

	public PlanetFileEdit(Table<PlanetFile> tbl) {
		super(tbl);
	}

	public void define(JPanel frame, JPanel pane) {
		line("Planetfile", name = new JTextField(30),
				"Größe", size = new JTextField(10));
		line("Download URL", url = new JTextField(50));
		line("Länge", lonMin = RegionEdit.getNumberField(), " - ", lonMax = RegionEdit.getNumberField());
		line("Breite", latMin = RegionEdit.getNumberField(), " - ", latMax = RegionEdit.getNumberField());
	}

	@Override
	public void endEdit(PlanetFile rec) {
		// Color 1 marks files missing on the server or no longer listed; editing the record clears
		// it.
		rec.colorIndex = 0;
	}
}
