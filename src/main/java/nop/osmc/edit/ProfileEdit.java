/*
 * Swing dialog for editing a Profile. define builds the action controls on the inherited pane and
 * the parameter controls on a separate option panel. The constructor then puts both into two tabs
 * beside a multi-selection list of regions. startEdit fills that list from the region records and
 * preselects the profile's regions. endEdit writes the selection back and fills in a missing map
 * name, map id or file number from a counter kept in the config. refreshDialog enables or disables
 * dependent controls from the fetchData, generateGarmin and, under doIgor, generateKosmos check
 * boxes.
 */
package nop.osmc.edit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import nop.gui.CellLayout;
import nop.gui.FileSelectButton;
import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.Table;
import nop.ndsc.lister.Lister;
import nop.osmc.MapComposer;
import nop.osmc.Options;
import nop.osmc.edit.garmin.SubMapEdit;

public class ProfileEdit extends Editor<Profile> {
    public JTextField name;
    public JCheckBox fetchData;
    public JComboBox downloadPlanet;
    public JComboBox cutData;
    public JTextField cuttingPolygon;
    public JComboBox cutPolygon;
    public JComboBox downloadData;
    public JComboBox processData;
    public JCheckBox rapid;
    public JCheckBox createReport;
    public JCheckBox storeDate;
    public JTextField postProcess;
    public JTextField cacheSize;
    public JTextField additionalData;
    public JCheckBox statistic;
    public JCheckBox autoExit;
    public JCheckBox noBuilding;
    public JCheckBox generateGarmin;
    public JComboBox composeMap;
    public JCheckBox createSegments;
    public JComboBox garminContour;
    public JCheckBox baseCamp;
    public JCheckBox uploadMap;
    public JCheckBox exportMap;
    public JCheckBox buildMap;
    public JCheckBox coastlines;
    public JCheckBox hillShading;
    public JTextField mapDescription;
    public JTextField familyName;
    public JTextField familyId;
    public JTextField copyrightMessage;
    public JTextField productCode;
    public JTextField imageName;
    public JTextField maxNodes;
    public JTextField maxContour;
    public JTextField options;
    public JCheckBox generateKosmos;
    public JComboBox kosmosData;
    public JTextField kosmosProject;
    public JCheckBox generateMapnik;
    public JComboBox fillDB;
    public JCheckBox mapnikContour;
    public JCheckBox mapnikHills;
    public JCheckBox mapnikRelief;
    public JCheckBox mapnikStyle;
    public JCheckBox mapnikList;
    public JTextField database;
    public JCheckBox mapnikServer;
    
    /**
     * Backs the region list. startEdit refills it, and its indexes match the list rows used by
     * editRegionAt.
     */
    private DefaultListModel<Region> model = new DefaultListModel<Region>();
    private JList<Region> regions = new JList<Region>(model);
    /**
     * Created on the first call to option and filled in pairs of label and control, forming the
     * "Parameter" tab.
     */
    private JPanel optionTab;
    private JTabbedPane tabs;

    public ProfileEdit(Table<Profile> tbl) {
        super(tbl);
        // Several separate ranges can be selected, because a profile may hold any set of regions.
        regions.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        regions.setMinimumSize(new Dimension(200, 200));
        getContentPane().add(new JScrollPane(regions, 
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.EAST);
        ((BorderLayout)getContentPane().getLayout()).setHgap(10);
        // Only a right-button click opens the region editor. Ordinary clicks change the selection.
        regions.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton()==MouseEvent.BUTTON3) {
                    editRegionAt(e.getPoint());
                }
            }
        });
        tabs = new JTabbedPane();
        // The tabs take pane's place in its parent. Adding pane to wrap afterwards removes it from
        // that parent, as Swing moves a component that is added to a second container.
        pane.getParent().add(tabs);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        wrap.add(pane);
        tabs.add("Aktionen", wrap);
        wrap = new JPanel(new BorderLayout());
        wrap.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // optionTab is only created by option, which define calls, so define must have run before
        // this point or wrap receives null.
        wrap.add(optionTab);
        tabs.add("Parameter", wrap);
        pack();
    }

    public void define(JPanel frame, JPanel pane) {
        MenuAction overviewAction = new MenuAction("Regionsübersicht") {
            public void act() {
                Profile record = getRecord();
                // The current list selection is written into the record first, then parsed into
                // the selected set, so the overview shows regions that are not yet saved.
                readRegions(record);                
                record.readRegions();
                MapComposer.overview.display(record);
            }
        };
        line("Name", new Object[] {name = new JTextField(30), 
                overviewAction.getButton()});
        line("Polygon",new Object[] { cutPolygon = new JComboBox(), 
                cuttingPolygon = new JTextField(20), 
                new FileSelectButton(cuttingPolygon) });
        line(fetchData=new JCheckBox("Daten holen"), new JSeparator());
        line("Planetfiles holen", new Object[] {downloadPlanet = new JComboBox()});
        line("Daten schneiden", new Object[] {cutData = new JComboBox(), 
                storeDate = new JCheckBox("Datum merken") });
        line("API Download", new Object[] {downloadData = new JComboBox() });
        line("Composer",new JSeparator());
        line("Daten verarbeiten", new Object[] {processData = new JComboBox(), 
                rapid = new JCheckBox("Schnell (nur für sortierte Daten)")});
        
        line("", new Object[] {statistic=new JCheckBox("Statistik"), 
                createReport=new JCheckBox("Reports"),
                ""});
        line(generateGarmin=new JCheckBox("Garmin"), new JSeparator());
        line("Karte erzeugen", new Object[] {composeMap = new JComboBox(), 
                createSegments = new JCheckBox("Kachelaufteilung berechnen")});
        line("Höhenlinien", new Object[] {garminContour = new JComboBox(), 
                hillShading = new JCheckBox("Schummerung"),
                coastlines = new JCheckBox("Meeresflächen") });
        line("Karte installieren", new Object[] {baseCamp = new JCheckBox("Basecamp Integration"), 
                uploadMap = new JCheckBox("auf Gerät laden") });
        line("Kartendateien", new Object[] {buildMap = new JCheckBox("Image für Gerät"), 
                exportMap = new JCheckBox("Zipfiles erzeugen") });
        // The kosmos controls are only created here. Under a false doIgor, generateKosmos,
        // kosmosData and kosmosProject stay null, which is why refreshDialog checks doIgor again.
        if (Options.doIgor()) {
            line(generateKosmos=new JCheckBox("Maperitive"), new JSeparator());
            line("Daten erzeugen", new Object[] {kosmosData = new JComboBox()});
        }
        line("Sonstiges", new JSeparator());
        line("", new Object[] {autoExit = new JCheckBox("bei Erfolg Composer beenden")});

        // The calls from here on go to the option panel, not to the main pane.
        option("Composer", new JSeparator());
        option("Nodecache (k)", cacheSize=new JTextField());
        pathOption("Zusätzliche OSM Daten", additionalData=new JTextField());
        pathOption("Abschlußskript", postProcess=new JTextField());
        
        option("Garmin", new JSeparator());
        option("Kartenbeschreibung", mapDescription=new JTextField());
        option("Kartenname", familyName=new JTextField());
        option("Karten-ID", familyId=new JTextField());
        option("Copyright Text", copyrightMessage=new JTextField());
        option("Produktcode", productCode=new JTextField());
        option("Dateiname", imageName=getFieldForMask("####"));
        option("Optionen für mkgmap", options=new JTextField(40));
        option("Maximale Objekte/Kachel (k)", maxNodes=new JTextField());
        option("Maximale Kontournodes (k)", maxContour=new JTextField());
        JButton subMapSelect = new JButton("Unterkarten definieren");
        option("", subMapSelect);

        if (Options.doIgor()) {
            option("Maperitive", new JSeparator());
            pathOption("Projektverzeichnis", kosmosProject=new JTextField());
        }        
        loadTooltips();
        subMapSelect.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showSubMaps();
            }
        });
    }
    
    private void showSubMaps() {
        // A record with id 0 is not stored yet. switchToEdit must succeed before sub-maps can
        // reference it, otherwise nothing opens.
        if (getRecord().id == 0 && !switchToEdit()) { //neues profile sichern
            return;
        }
        long id = getRecord().id;        
        // Set in a static field, together with filtering the lister on the "profile" column, so
        // the sub-map list shows and refers to this profile only.
        SubMapEdit.parentProfile = id;
        Lister lst = MapComposer.tblSubMap.getLister();
        lst.getView().setFilter("profile", id);
        lst.setVisible(true);  
    }

    private void pathOption(String label, JTextField control) {
        // The button serves as the row label, so clicking the label picks a path for control.
        FileSelectButton fsb = new FileSelectButton(control, true, true);
        fsb.setText(label);
        option(fsb, control);
    }

    private void option(Object label, JComponent control) {
        if (optionTab == null) {
            optionTab = new JPanel(new CellLayout());
        }
        // A String becomes a JLabel. Any other label is added as a component itself, as pathOption
        // does with its button.
        if (label instanceof String) {
            optionTab.add(new JLabel((String)label));
        } else {
            optionTab.add((Component)label);
        }
        optionTab.add(control);
    }

    /**
     * Every selection change triggers a full refresh, so the enabled states always follow the
     * current check boxes.
     */
    public void selectionChanged(String field, JComponent control, Profile rec) {
        refreshDialog();
    }

    private void refreshDialog() {
        boolean on;
        // Unchecking fetchData disables the download and cut controls but leaves their values
        // unchanged.
        on=fetchData.isSelected();
        downloadPlanet.setEnabled(on);
        cutData.setEnabled(on);
        downloadData.setEnabled(on);
        storeDate.setEnabled(on);
        on=generateGarmin.isSelected();
        composeMap.setEnabled(on);
        baseCamp.setEnabled(on);
        uploadMap.setEnabled(on);
        buildMap.setEnabled(on);
        garminContour.setEnabled(on);
        exportMap.setEnabled(on);
        createSegments.setEnabled(on);
        coastlines.setEnabled(on);
        // The Garmin switch also controls several fields on the "Parameter" tab, not only the
        // action controls.
        options.setEnabled(on);
        mapDescription.setEnabled(on);
        familyName.setEnabled(on);
        familyId.setEnabled(on);
        productCode.setEnabled(on);
        imageName.setEnabled(on);
        maxNodes.setEnabled(on);
        maxContour.setEnabled(on);
        if (Options.doIgor()) {
            on=generateKosmos.isSelected();
            kosmosData.setEnabled(on);
            kosmosProject.setEnabled(on);
        }
    }

    @Override
    public void startEdit(Profile p) {
        // Parses regionIDs before the loop, because containsRegion needs the selected set.
        p.readRegions();
        // Each edit opens on the "Aktionen" tab, whichever tab was open before.
        tabs.setSelectedIndex(0);
        regions.clearSelection();
        model.clear();
        // The filter is cleared so that every region is listed, not just a filtered subset.
        MapComposer.rg.clearFilter();
        int cnt=0;
        Region reg = MapComposer.rg.goTop();
        while (!MapComposer.rg.eof()) {
            // cnt is both the model index and the list row, so addSelectionInterval(cnt, cnt)
            // selects exactly the row just added.
            model.add(cnt, reg);
            if (p.containsRegion(reg.id)) {
                regions.addSelectionInterval(cnt, cnt);
            }
            cnt++;
            reg = MapComposer.rg.skip();
        }
        // Repacked because the list length changes with the number of regions.
        pack();
        refreshDialog();
    }
    
    @Override
    public void endEdit(Profile p) {
        readRegions(p);
        // Fires for a new profile without a map name, or for any profile whose familyId or
        // imageName is 0. An existing profile with only an empty name does not fire.
        if ((p.id == 0 && p.familyName.length()==0) ||
                p.familyId == 0 ||
                p.imageName==0) {
            // The counter is raised and saved before it is used, so each fill uses a new number
            // even when nothing else is stored. For example, a stored 4 gives nextID 5.
            int nextID = NDSC.config.getInt("nextAutoID", 0) + 1;
            NDSC.config.set("nextAutoID", nextID);
            NDSC.config.save();
            // Only empty values are filled. With nextID 5 the name becomes "OSMC_Karte_5",
            // familyId 84 and imageName 8400.
            if (p.familyName.length()==0) {
                p.familyName = "OSMC_Karte_" + nextID;
            }
            if (p.familyId == 0) {
                p.familyId = 79 + nextID;
            }
            if (p.imageName == 0) {
                p.imageName = (79+nextID)*100; 
            }
        }
    }

    private void readRegions(Profile p) {
        // The values come in list order. Each id and name keeps a trailing separator, for example
        // "12^7^" and "A, B, ". Profile.readRegions skips the resulting empty parts.
        List<Region> selected = regions.getSelectedValuesList();
        if (!selected.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            StringBuilder names = new StringBuilder();
            for (Region reg : selected) {
                ids.append(reg.id);
                ids.append("^");
                names.append(reg.toString());
                names.append(", ");
            }
            p.regionCount = selected.size();
            p.regionIDs = ids.toString();
            p.regionNames = names.toString();
        } else {
            // An empty selection clears the count and both strings, so the profile then contains
            // no regions.
            p.regionCount = 0;
            p.regionIDs = "";
            p.regionNames = "";
        }
    }

    /**
     * Shares refreshDialog with selectionChanged, so either event updates the enabled states.
     */
    public void actionPerformed(ActionEvent e) {
        refreshDialog();
    }

    private void editRegionAt(Point point) {
        // locationToIndex returns -1 only for an empty list. A click below the last row maps to
        // the nearest row.
        int index = regions.locationToIndex(point);
        if (index >= 0) {
            Region reg = model.get(index);
            // The region is fetched again by id from the region table, so the editor works on that
            // table's record rather than the list entry.
            reg = MapComposer.tblRegion.getAccessView().gotoID(reg.id);
            MapComposer.tblRegion.getEditor().edit(reg, Action.EDIT);
        }
    }

    @Override
    public String validateEdit(Profile rec) {
        // The check runs only while generateGarmin is set. Any space in mapDescription fails.
        if ( rec.generateGarmin && rec.mapDescription.contains(" ")) {
            JOptionPane.showMessageDialog(this, "Kartenbeschreibung darf keine Leerzeichen enthalten.");
            // Returns the name of the field in error after showing the message. null means the
            // record is accepted.
            return "mapDescription";
        }
        return null;
    }
}
