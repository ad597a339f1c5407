/*
 * Swing editor for a single map rule. Picking a topology narrows the map object and layer choices
 * through two static filters and turns the size controls on or off. The road class and speed
 * controls are enabled only when the chosen routing mode allows it. Another part of the program
 * can queue a one-shot request through requestType, and startEdit uses it to prefill the topology
 * and tag of a new rule.
 */
package nop.osmc.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.ndsc.editor.LinkEditButton;
import nop.osmc.Options;
import nop.osmc.edit.mapnik.LayerEdit;
import nop.osmc.edit.mapnik.LayerFilter;

public class MapRuleEdit extends Editor<MapRule> {
	/**
	 * Static, so every open rule editor and every caller of getItemFilter share one filter, which
	 * is set to the topology last chosen.
	 */
	private static ItemFilter filter = new ItemFilter();
	private static LayerFilter layerFilter = new LayerFilter(); 
	/**
	 * -1 means no request is pending; requestType sets it and cancelRequest clears it again.
	 */
	private static long topoRequest = -1;
	private static String tagRequest;

	public JComboBox topo, garmin, sizeRule, autoIcon,
			layer, roadClass, roadSpeed;
	public JTextField tag, zoom, value, limit;
	public JCheckBox active;
	private boolean routingActive;


	public MapRuleEdit(Table<MapRule> tbl) {
		super(tbl);
	}

	public void define(JPanel frame, JPanel pane) {
		line("Typ", topo = new JComboBox(),
				"Zoomlevel", zoom = new JTextField(3),
				active = new JCheckBox("Aktiv"),
				"Flächenicons", autoIcon = new JComboBox());
		line("Tag", tag = new JTextField(20), " = ",
				value = new JTextField(20));
		line("Größe", sizeRule = new JComboBox(), limit = new JTextField(8), " m"); 
		line("Kartenobjekt", garmin = new JComboBox(),
				new LinkEditButton("garmin", this) {
					// The map object editor is told the current topology before it opens and
					// released after it closes. The routing controls are then checked again
					// because the linked object may have changed.
					public void actionPerformed(ActionEvent actionEvent) {
						MapItemEdit.requestType(topo
								.getSelectedIndex());
						super.actionPerformed(actionEvent);
						MapItemEdit.cancelRequest();
						refreshRouting();
					}
				});
		line("Layer", layer = new JComboBox(),
				new LinkEditButton("layer", this) {
					public void actionPerformed(ActionEvent actionEvent) {
						LayerEdit.requestType(topo
								.getSelectedIndex());
						super.actionPerformed(actionEvent);
						LayerEdit.cancelRequest();
					}
				});
		// Both boxes are built even when routing is off and they are not shown, because
		// refreshRouting always enables or resets them.
		roadClass = new JComboBox();
		roadSpeed = new JComboBox();
		if (Options.doRouting()) {
			line("Routingtyp", roadClass, "Geschwindigkeit", roadSpeed);
		}
		
		// Reacting only to SELECTED skips the DESELECTED event that Swing also fires, so the
		// dialog is refreshed once per change.
		topo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					refreshDialog();
				}
			}
		});
	}

	private void refreshDialog() {
		int index = topo.getSelectedIndex();
		filter.setType(index);
		updateComboBox("garmin");
		layerFilter.setType(index);
		updateComboBox("layer");
		// Only non-point rules can compare sizes; for points the comparison and limit are cleared
		// and the area icon choice is enabled in their place.
		boolean hasSize = index != TopoClass.POINT;
		sizeRule.setEnabled(hasSize);
		limit.setEnabled(hasSize);
		if (!hasSize) {
			sizeRule.setSelectedIndex(0);
			limit.setText("");
		}
		autoIcon.setEnabled(!hasSize);
	}

	public void startEdit(MapRule rec) {
		// The request is applied only to a new record (id 0) and then cancelled, so it prefills at
		// most one editor.
		if (topoRequest > -1 && rec.id == 0) {
			topo.setSelectedIndex((int) topoRequest);
			tag.setText(tagRequest);
			cancelRequest();
		}
		refreshDialog();
		boolean special = MapRule.isSpecial(tag.getText());
		topo.setEnabled(!special);
		tag.setEnabled(!special);
		refreshRouting();
	}

	private void refreshRouting() {
		// Navit routing enables the controls on its own. Garmin routing replaces that result with
		// the linked object's ROUTING mark, after the chosen object has been copied into the
		// record so the mark is read from the current choice.
		boolean isRouting = Options.routeNavit;
		if (Options.routeGarmin) {
			updateRecord("garmin");
			MapItem item = getRecord().garmin.getRecord();
			isRouting = item != null && item.marks.getBit(MapItem.Mark.ROUTING);
		}
		roadClass.setEnabled(isRouting);
		roadSpeed.setEnabled(isRouting);
		if (!isRouting) {
			roadClass.setSelectedIndex(0);
			roadSpeed.setSelectedIndex(0);
		}
	}

	/**
	 * Clears the record's color mark and lets the shared order handler assign its evaluation
	 * position.
	 */
	public void endEdit(MapRule mapItem) {
		mapItem.colorIndex = 0;
		mapItem.setNextOrder();
	}

	public static ItemFilter getItemFilter() {
		return filter;
	}

	public static LayerFilter getLayerFilter() {
		return layerFilter;
	}

	public static void requestType(long topo, String tag) {
		topoRequest = topo;
		tagRequest = tag;
	}

	public static void cancelRequest() {
		topoRequest = -1;
		tagRequest = null;
	}
}
