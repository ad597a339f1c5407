/*
 * Swing editor for report records: define lays out the input fields and hooks the type combo box
 * to refreshLayout. refreshLayout enables the rule selection only for the POI type and the filter
 * field for every other type, and it clears whichever of the two is disabled.
 */
package nop.osmc.generator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.gui.FileSelectButton;
import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.osmc.edit.RuleFilter;

/**
 * Editor für Berichtsdefinitionen
 */
public final class ReportEdit extends Editor<Report> {
	
	/** Eingabefelder */
	public JTextField name;
	public JComboBox type, medium;
	public JTextField filter;
	public JComboBox rule;
	public JTextField head, foot;
	public JTextField dirID;
	
	/** Filterbedingung zur Datenquelle */
	private RuleFilter ruleFilter = new RuleFilter(null, 0L, 0);
	
	public ReportEdit(Table<Report> tbl) {
		super(tbl);
		// Registers ruleFilter as the data source for the table's "rule" link field.
		tbl.setLinkDataSource("rule", ruleFilter);
	}
	
	public void define(JPanel footer, JPanel panel) {
		line("Name", name = new JTextField(30));
		line("Typ", type = new JComboBox());
		line("Filter", filter = new JTextField(30));
		line("Objekt", rule = new JComboBox());
		line("Ausgabe", medium = new JComboBox());
		line("ID", dirID = new JTextField(5));
		line("Listenkopf", head = new JTextField(), new FileSelectButton(head));
		line("Listenfuß", foot = new JTextField(), new FileSelectButton(foot));		

		// Layoutrefresh bei Usereingabe
		type.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A selection change also fires a DESELECTED event for the old item, so filtering
				// on SELECTED avoids a second refresh.
				if (e.getStateChange() == ItemEvent.SELECTED)
					refreshLayout();
			}});

	}
	
	/** Ursprünglicher Editorinhalt */
	@Override
	public void startEdit(Report report) {
		// Applies the enable state for the type shown when editing starts.
		refreshLayout();
	}
	
	/**
	 * Passt das Layout je nach gewähltem Berichtstyp an
	 */
	private void refreshLayout() {
		// Ausgangsdaten oder erweiterte Parameter
		int sel = type.getSelectedIndex();
		// Index 1 (POI) enables rule and disables filter; 0, 2 or no selection (-1) enable filter
		// instead.
		boolean useRule = (sel == Report.Type.POI);
		rule.setEnabled(useRule);
		filter.setEnabled(!useRule);
		
		// Falsche Daten ausradieren
		if (useRule)
			filter.setText("");
		else
			rule.setSelectedIndex(-1);
	}
}
