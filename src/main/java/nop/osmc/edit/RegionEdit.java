/*
 * Provides the Swing form for editing Region records. define lays out the inputs and the action
 * buttons: copy the bounds to the clipboard, fill the bounds from a slippy map URL, show the
 * segment overview, and open the data wizard. startEdit enables or disables inputs according to
 * the record's input type and allows the segment button only for stored records. validateEdit
 * blocks oversized download regions and inconsistent contour spacings before saving. endEdit then
 * gives the record the next order value.
 */
package nop.osmc.edit;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import nop.gui.FileSelectButton;
import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.ndsc.editor.ColorSelector;
import nop.osmc.edit.garmin.SegmentOverview;

public final class RegionEdit extends Editor<Region> implements ClipboardOwner {

    /**
     * Largest area, in square degrees as returned by Region.getArea, allowed for a DOWNLOAD
     * region; validateEdit warns from 1 and rejects above this.
     */
    public static final double API_LIMIT = 4;

    public JTextField name;
    public JTextField lonMin;
    public JTextField lonMax;
    public JTextField latMin;
    public JTextField latMax;
    public JTextField step;
    public JTextField interval;
    public ColorSelector color;
    public JTextField dataSource;
    public JTextField inputType;
    public JCheckBox show;
	public JComboBox planet;
	public JTextField contMin;
	public JTextField contMid;
	public JTextField contMaj;
	public JCheckBox nameMin;
	public JCheckBox nameMid;

	private JTextField parser;
	private MenuAction parseAction;
	private MenuAction planetAction;
	private AbstractButton segments;

	private long originalHash;
	private long originalContourHash;

    public RegionEdit(Table<Region> tbl) {
        super(tbl);
    }

    public void define(JPanel frame, JPanel pane) {
    	MenuAction paramAction = new MenuAction(translate("createParams","Parameter")) {
			@Override
			public void act() {
				createAreaString(true);
			}
		};
    	MenuAction areaAction = new MenuAction(translate("createArea","Beschreibung")) {
			@Override
			public void act() {
				createAreaString(false);
			}
		};
		// The button is kept so startEdit can disable it for records without an id.
		segments = new MenuAction("Aufteilung") {
			@Override
			public void act() {
				showSegmentOverview();
			}
		}.getButton();

		planetAction = new MenuAction("Datenquellen-Assistent") {
			@Override
			public void act() {
				showDataAssistent();
			}
		};

        line("Name",        new Object[]{name = new JTextField(20),
        		show = new JCheckBox("Übersicht")});
        line("Länge",       new Object[]{lonMin = getNumberField(), " - ", lonMax = getNumberField(),
        		paramAction.getButton(),segments});
        line("Breite",      new Object[]{latMin = getNumberField(), " - ", latMax = getNumberField(),
        		areaAction.getButton()});
        parseAction = new MenuAction("Parsen") {
			@Override
			public void act() {
				parseURL();
			}
		};
        line("",new JSeparator());
        line("Slippymap URL",new Object[]{parser = new JTextField(20),"<- URL hierher ziehen", parseAction.getButton()});
        line(new JSeparator(), new JSeparator());
        line("Datenquelle", new Object[]{inputType = new JTextField(20),planetAction.getButton()});
        line("Planetfile",  new Object[]{planet = new JComboBox(),"Übersichtsfarbe", color = new ColorSelector()});
        line("Update alle", new Object[]{interval = new JTextField(3), "Tage",
                "Kachelgröße",  step = new JTextField(5)});
        line("Lokale Datei", dataSource = new JTextField(), new FileSelectButton(dataSource));
        line(new JSeparator(), new JSeparator());
        line("Konturen Basis",new Object[]{contMin = new JTextField(3),"m ",
        		nameMin = new JCheckBox("beschriften")});
        line("normale Linien",new Object[]{contMid = new JTextField(3),"m ",
        		nameMid = new JCheckBox("beschriften")});
        line("Hauptlinien",new Object[]{contMaj = new JTextField(3),"m "});
    }

    private void showDataAssistent() {
 		// The record is updated first so the wizard sees the bounds just typed; both axes need min
 		// strictly below max, which also rules out empty boxes.
 		updateRecord();
 		Region reg = getRecord();
 		if(reg.latMin < reg.latMax && reg.lonMin < reg.lonMax) {
 			DataWizard wiz = new DataWizard(this, reg);
 			wiz.setVisible(true);
 		}
 		else {
 			JOptionPane.showMessageDialog(this, "Bitte zuerst Koordinaten der Region eingeben.");
 		}
	}

	/**
	 * The English locale gives a dot as decimal separator, matching the Double.toString text
	 * written by parseURL; at most 3 integer digits and 1 fraction digit are shown, e.g. -12.5 or
	 * 180.0.
	 */
	public static JTextField getNumberField() {
    	NumberFormat fmt = NumberFormat.getNumberInstance(Locale.ENGLISH);
    	fmt.setMaximumIntegerDigits(3);
    	fmt.setMaximumFractionDigits(1);
    	JFormattedTextField fld = new JFormattedTextField(fmt);
    	fld.setColumns(6);
    	return fld;
    }

    private void showSegmentOverview() {
		SegmentOverview ov = new SegmentOverview();
		// refresh reports false when no segments exist for this region id, and the user then gets
		// a notice instead.
		if(ov.refresh(getRecord().id)) {
			ov.setVisible(true);
		}
		else {
			JOptionPane.showMessageDialog(this, "Segmente noch nicht berechnet");
		}
	}

	/**
	 * params true gives "lonMin, latMin, lonMax, latMax", e.g. "10.0, 50.0, 12.0, 51.5"; false
	 * gives "10.0E 50.0N - 12.0E 51.5N". Unlike showDataAssistent, no updateRecord call comes
	 * first.
	 */
	private void createAreaString(boolean params) {
    	Region region = this.getRecord();
    	StringBuffer area = new StringBuffer();
		if(params) {
			area.append(region.lonMin);
			area.append(", ");
			area.append(region.latMin);
			area.append(", ");
			area.append(region.lonMax);
			area.append(", ");
			area.append(region.latMax);
		}
		else {
			area.append(region.lonMin);
			area.append("E ");
			area.append(region.latMin);
			area.append("N - ");
			area.append(region.lonMax);
			area.append("E ");
			area.append(region.latMax);
			area.append("N");
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(area.toString()), this);
    }

    private  void parseURL() {
    	String value = parser.getText();
    	String lonTxt = parseText("lon=", value);
    	String latTxt = parseText("lat=", value);
    	String zoomTxt = parseText("zoom=", value);
    	// All three parameters must be present; non-numeric text throws NumberFormatException, and
    	// a fractional zoom such as 10.5 fails Integer.parseInt.
    	if(lonTxt != null && latTxt != null && zoomTxt != null) {
    		double lon = Double.parseDouble(lonTxt);
    		double lat = Double.parseDouble(latTxt);
    		double zoom = Integer.parseInt(zoomTxt);
    		if(zoom > 4 && zoom < 21) {
    			// half extent in degrees for the given zoom level
    			zoom = 30.0 / (1<<((int)zoom-4));
    			lonMin.setText(Double.toString(Math.floor((lon-zoom)*10.0) / 10.0));
    			lonMax.setText(Double.toString(Math.ceil((lon+zoom)*10.0) / 10.0));
    			latMin.setText(Double.toString(Math.floor((lat-zoom)*10.0) / 10.0));
    			latMax.setText(Double.toString(Math.ceil((lat+zoom)*10.0) / 10.0));
    		}
    	}
    }

    private String parseText(String tag, String value) {
    	// The first occurrence wins, so a longer name ending in the tag (e.g. "mlat=") can match;
    	// start > 0 also rejects text that begins with the tag.
    	int start = value.indexOf(tag);
		if(start > 0) {
			start += tag.length();
			int end = value.indexOf("&", start);
			// A value runs to the next "&" or to the end of the text; an empty value returns null.
			if(end < 0) end = value.length();
			if(end > start) {
				return value.substring(start, end);
			}
		}
		return null;
	}

	@Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    	// not needed
    }

	@Override
	public void startEdit(Region t) {
		refreshDialog();
		// An id above 0 means the record has been stored, so only then can segments exist.
		segments.setEnabled(t.id > 0);
	}

	@Override
	public void endEdit(Region t) {
		t.setNextOrder();
	}

    public void refreshDialog() {
        // Input types outside the three cases leave the enabled states unchanged.
        switch((int)getRecord().inputType.getID()) {
            case Region.InputType.DOWNLOAD:
		        planet.setEnabled(false);
		        step.setEnabled(true);
		        interval.setEnabled(true);
		        dataSource.setEnabled(false);
                break;

            case Region.InputType.SPLIT:
		        planet.setEnabled(true);
		        step.setEnabled(false);
		        interval.setEnabled(true);
                dataSource.setEnabled(false);
                break;

            case Region.InputType.FILE_FULL:
		        planet.setEnabled(false);
		        step.setEnabled(false);
		        interval.setEnabled(false);
                dataSource.setEnabled(true);
                break;
        }
        // Clearing disabled inputs drops a file path or planet selection left from another input
        // type.
        if(!dataSource.isEnabled()) {
		    dataSource.setText("");
		}
		if(!planet.isEnabled()) {
		    planet.setSelectedIndex(-1);
		}
	}

	@Override
	public String validateEdit(Region reg) {
		// The area check applies only to download regions; a 2 by 1.5 degree box (3) gets a notice
		// and saves, while 3 by 2 (6) is rejected and marks inputType.
		if(reg.inputType.equals(Region.InputType.DOWNLOAD)) {
			double size = reg.getArea();
			String txt = "Um die OSM Server nicht zu überlasten sollten nur kleine Regionen\n" +
							"direkt heruntergeladen werden.\n";
			if(size > API_LIMIT) {
				JOptionPane.showMessageDialog(this, txt+"\nBitte Region verkleinern oder ein Planetfile benutzen.");
				return "inputType";
			}

			if(size > 1) {
				JOptionPane.showMessageDialog(this, "Hinweis: "+txt);
			}
		}
		// contMin <= 0 is tested first, so the % operations never divide by zero; 10/50/100
		// passes, while 10/25/100 is ordered correctly but fails because 25 % 10 is 5.
		if (reg.contMin <= 0 || reg.contMaj < reg.contMid || reg.contMid < reg.contMin
				|| reg.contMaj % reg.contMin != 0 || reg.contMid % reg.contMin != 0) {
			JOptionPane.showMessageDialog(this, "Abstände für Hauptkonturen und mittlere Konturen\n"
					+ "müssen ganze Vielfache der Basiskonturen sein.");
			return "contMin";
		}
		// null signals that the record passed validation.
		return null;
	}

}
