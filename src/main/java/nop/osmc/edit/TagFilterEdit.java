/*
 * Swing form for editing one TagFilter. define lays out a combo box, two text fields and three
 * check boxes in labelled rows. startEdit and each selection change run the same rules: they
 * enable or clear fields to match the comparison type and the ignore flag.
 */
package nop.osmc.edit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

/*
 * TagFilterEdit class for editing tag filters!
 */
public final class TagFilterEdit extends Editor<TagFilter> {
	
	public JComboBox type;
	public JTextField name;
	public JTextField value;
	public JCheckBox ignore, compound, keep;

		public TagFilterEdit(Table<TagFilter> tbl) {
		super(tbl);
	}

	public void define(JPanel frame, JPanel pane) {
		line("Vergleich", type = new JComboBox());
		line("Tag", new Object[] { name = new JTextField(15), "Wert", value = new JTextField(15) });
		line("Filtern", new Object[] { ignore = new JCheckBox("ignorieren") } );
		line("Verarbeitung", new Object[] { keep = new JCheckBox("Durchreichen"), 
			compound = new JCheckBox("Statistik zusammenfassen") });
		loadTooltips();
	}

	public void startEdit(TagFilter rec) {
		selectionChanged(null, null, rec);
	}
	
	public void selectionChanged(String field, JComponent ctrl, TagFilter rec) {
		long comp = rec.type.getID();
		// In value mode the name field is disabled and emptied.
		name.setEnabled(comp != TagFilter.FilterType.VALUE); // if value: no mandatory name!
		if(comp == TagFilter.FilterType.VALUE) {
			name.setText("*");
			name.setText("");
		}
		// In tag-only mode the value is disabled and cleared.
		value.setEnabled(comp != TagFilter.FilterType.TAG); // if tag only: value set to disabled
		if(comp == TagFilter.FilterType.TAG)
			value.setText("");
		compound.setEnabled(!rec.ignore); // no summary if record is ignored
		keep.setEnabled(!rec.ignore); // no forwarding if record is ignored
		// Ignoring a tag also unchecks forwarding and summary, so neither stays set.
		if(rec.ignore) {
			compound.setSelected(false);
			keep.setSelected(false);
		}
	}

}
