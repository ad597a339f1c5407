/*
 * Runs the map composer's main window and its command-line batch mode. main checks the library
 * build, builds the frame and migrates stored data when the saved composer version differs from
 * VERSION; in batch mode it then runs the named profiles without a window. The frame's hooks fill
 * the static table and view fields, then lay out the profile list, buttons and menus whose actions
 * open those tables' listers or run the generator. initPanel needs tblProfile from initData, and
 * initMenu needs optionAction and wizardAction from initPanel, so that order must hold. Settings
 * such as topoFilter, lastImport and composerVersion persist through NDSC.config and are saved as
 * soon as they change.
 */
package nop.osmc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;

import nop.Config;
import nop.Exec;
import nop.Log;
import nop.gui.ConfigDialog;
import nop.gui.LayoutSaver;
import nop.gui.MenuAction;
import nop.gui.MenuThreadAction;
import nop.ndsc.MainFrame;
import nop.ndsc.NDSC;
import nop.ndsc.NDSCMenuAction;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.lister.Lister;
import nop.ndsc.lister.ListerPanel;
import nop.ndsc.table.FieldIcon;
import nop.ndsc.view.Condition;
import nop.osm.Segment;
import nop.osmc.edit.IconImporter;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapItemEdit;
import nop.osmc.edit.MapListerHook;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.MapRuleEdit;
import nop.osmc.edit.PlanetFile;
import nop.osmc.edit.PlanetFileEdit;
import nop.osmc.edit.Profile;
import nop.osmc.edit.ProfileEdit;
import nop.osmc.edit.Region;
import nop.osmc.edit.RegionEdit;
import nop.osmc.edit.RegionListerHook;
import nop.osmc.edit.Route;
import nop.osmc.edit.RouteEdit;
import nop.osmc.edit.RouteListerHook;
import nop.osmc.edit.Symbol;
import nop.osmc.edit.TagFilter;
import nop.osmc.edit.TagFilterEdit;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConversionEdit;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertActionEdit;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.edit.convert.ConvertRuleEdit;
import nop.osmc.edit.garmin.GarminDef;
import nop.osmc.edit.garmin.GarminDefEdit;
import nop.osmc.edit.garmin.GarminListerHook;
import nop.osmc.edit.garmin.Level;
import nop.osmc.edit.garmin.LevelEdit;
import nop.osmc.edit.garmin.SegmentEdit;
import nop.osmc.edit.garmin.SubMap;
import nop.osmc.edit.garmin.SubMapEdit;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerEdit;
import nop.osmc.edit.mapnik.LayerListerHook;
import nop.osmc.edit.navit.NavitDef;
import nop.osmc.edit.navit.NavitDefEdit;
import nop.osmc.edit.overview.RegionOverview;
import nop.osmc.generator.Area;
import nop.osmc.generator.AreaEdit;
import nop.osmc.generator.Mapper;
import nop.osmc.generator.Report;
import nop.osmc.generator.ReportEdit;
import nop.osmc.generator.Reporter;
import nop.osmc.generator.contour.DemTile;
import nop.osmc.generator.garmin.Density;
import nop.osmc.generator.garmin.DensityEdit;
import nop.osmc.generator.garmin.GarminMapper;
import nop.osmc.generator.simple.JosmMapper;
import nop.osmc.wizard.Statistic;
import nop.osmc.wizard.StatisticEdit;
import nop.osmc.wizard.Wizard;
import nop.tool.OrderHandler;

public final class MapComposer extends MainFrame {

	public static final boolean MAPNIK = false;

	/**
	 * updateData compares this against the stored composerVersion as a plain string, so e.g.
	 * stored "1.2a" sorts before "1.2b" and triggers migration.
	 */
	public final static String VERSION = "1.2b";
	public final static String TITLE = "Map Composer V" + VERSION;
	/**
	 * Created on first use by showOptions and kept for later calls; static, so all callers share
	 * one dialog.
	 */
	private static ConfigDialog options;
	/**
	 * Set at the start of initData; getInstance returns null before that.
	 */
	private static MapComposer instance;
	public static Config configMan;
	/**
	 * Chosen by Mapper.get in the constructor; both the generate button and batchJob hand profiles
	 * to it.
	 */
	private Mapper generator;

	/**
	 * Each table below is paired with the view taken from it in initData; all stay null until
	 * initData has reached them.
	 */
	public static Table<PlanetFile> tblPlanet;
	public static View<PlanetFile> pf;

	public static Table<Region> tblRegion;
	public static View<Region> rg;

	public static Table<Density> tblDensity;
	public static View<Density> dn;

	public static Table<Segment> tblSegment;
	public static View<Segment> sg;

	public static Table<GarminDef> tblGarminDef;
	public static View<GarminDef> gd;

	public static Table<NavitDef> tblNavitDef;
	public static View<NavitDef> nd;

	public static Table<MapItem> tblMapItem;
	public static View<MapItem> mi;

	public static Table<MapRule> tblMapRule;
	public static View<MapRule> mr;

	public static Table<Conversion> tblConversion;
	public static View<Conversion> co;

	public static Table<ConvertRule> tblConvertRule;
	public static View<ConvertRule> cr;

	public static Table<ConvertAction> tblConvertAction;
	public static View<ConvertAction> ca;

	public static Table<Route> tblRoute;
	public static View<Route> rt;

	public static Table<TagFilter> tblTagFilter;
	public static View<TagFilter> tf;

	public static Table<Level> tblLevel;
	public static View<Level> lv;

	public static Table<Layer> tblLayer;
	public static View<Layer> la;

	public static Table<Profile> tblProfile;
	public static View<Profile> pr;

	public static Table<SubMap> tblSubMap;
	public static View<SubMap> sm;

	public static Table<Report> tblReport;
	public static View<Report> rp;

	public static Table<Statistic> tblStatistic;
	public static View<Statistic> st;

	public static Table<Area> tblArea;
	public static View<Area> ar;

	public static RegionOverview overview;

	private MenuAction overviewAction;
	private MenuAction routeAssignAction;
	private MenuThreadAction routeCountAction;
	private MenuAction wizardAction;
	private ListerPanel profileLister;
	private MenuAction optionAction;
	private MenuAction generateAction;
	private AbstractButton generate;
	/**
	 * Shows the stored lastImport value; storeDate updates it and the config together.
	 */
	public JTextField lastDate;
	/**
	 * Its selected index, 0 to 6, is persisted as topoFilter and decides what setFilter applies to
	 * the object and rule listers.
	 */
	private JComboBox topoFilter;
	private JLabel status;

	@Override
	public void initConfiguration(Config config) {
	}

	@Override
	public void initData() {
		// Publishing the frame first lets getInstance return it while the tables below are built.
		instance = this;

		new LayoutSaver("Log", Log.getInstance());
		Log.setConfig(NDSC.config);

		// All tables share one try: if one constructor throws, every later table and view stays
		// null and the error is only logged, so later code using them would hit null.
		try {
			tblPlanet = new Table<PlanetFile>("Planetfiles", "Planet", new PlanetFile());
			new PlanetFileEdit(tblPlanet);
			pf = tblPlanet.getView();

			tblRegion = new Table<Region>("Regionen", "Regions", new Region());
			tblRegion.setListerHook(new RegionListerHook());
			new RegionEdit(tblRegion);
			rg = tblRegion.getView();
			OrderHandler.ensureOrder(rg);

			tblDensity = new Table<Density>("Kontourdichte", "Density", new Density(), Table.ON_DEMAND);
			new DensityEdit(tblDensity);
			dn = tblDensity.getView();

			tblSegment = new Table<Segment>("Kartensegmente", "Segment", new Segment());
			new SegmentEdit(tblSegment);
			sg = tblSegment.getView();

			tblLayer = new Table<Layer>("Kartenebenen", "Layer", new Layer());
			tblLayer.setListerHook(new LayerListerHook());
			new LayerEdit(tblLayer);
			la = tblLayer.getView();

			tblGarminDef = new Table<GarminDef>("Garmin Katalog", "GarminDef", new GarminDef());
			new GarminDefEdit(tblGarminDef);
			gd = tblGarminDef.getView();

			tblNavitDef = new Table<NavitDef>("Navit Objekte", "NavitDef", new NavitDef());
			new NavitDefEdit(tblNavitDef);
			nd = tblNavitDef.getView();

			tblMapItem = new Table<MapItem>("Kartenobjekte", "GarminItem", new MapItem());
			tblMapItem.setListerHook(new GarminListerHook());
			// The navitDef link source is registered only when Options.routeNavit is on; otherwise
			// that field gets no item filter.
			if (Options.routeNavit) {
				tblMapItem.setLinkDataSource("navitDef", MapItemEdit.getItemFilter());
			}
			new MapItemEdit(tblMapItem);
			mi = tblMapItem.getView();

			tblMapRule = new Table<MapRule>("Renderregeln", "MapItem", new MapRule());
			tblMapRule.setListerHook(new MapListerHook());
			// Map rules link two fields, garmin and layer, to filters supplied by MapRuleEdit.
			tblMapRule.setLinkDataSource("garmin", MapRuleEdit.getItemFilter());
			tblMapRule.setLinkDataSource("layer", MapRuleEdit.getLayerFilter());

			new MapRuleEdit(tblMapRule);
			mr = tblMapRule.getView();
			OrderHandler.ensureOrder(mr);

			tblConvertRule = new Table<ConvertRule>("Bedingungen", "ConvertRule", new ConvertRule());
			new ConvertRuleEdit(tblConvertRule);
			cr = tblConvertRule.getView();

			tblConvertAction = new Table<ConvertAction>("Aktionen", "ConvertAction", new ConvertAction());
			tblConvertAction.setListerHook(new ConvertAction.ListerHook());
			new ConvertActionEdit(tblConvertAction);
			ca = tblConvertAction.getView();

			tblConversion = new Table<Conversion>("Ersetzungen", "Outline", new Conversion());
			tblConversion.setListerHook(new Conversion.ListerHook());
			new ConversionEdit(tblConversion);
			co = tblConversion.getView();
			OrderHandler.ensureOrder(co);

			tblRoute = new Table<Route>("Routen", "Route", new Route());
			tblRoute.setListerHook(new RouteListerHook());
			new RouteEdit(tblRoute);
			rt = tblRoute.getView();

			tblLevel = new Table<Level>("Zoomlevel", "Level", new Level());
			new LevelEdit(tblLevel);
			lv = tblLevel.getView();

			tblProfile = new Table<Profile>("Profile", "Profile", new Profile());
			new ProfileEdit(tblProfile);
			pr = tblProfile.getView();

			tblSubMap = new Table<SubMap>("Unterkarten", "SubMap", new SubMap());
			new SubMapEdit(tblSubMap);
			sm = tblSubMap.getView();

			tblReport = new Table("Verzeichnisse", "Report", new Report());
			new ReportEdit(tblReport);
			rp = tblReport.getView();

			tblArea = new Table("Sektionen", "Area", new Area());
			tblArea.setListerHook(new Area.ListerHook());
			new AreaEdit(tblArea);
			ar = tblArea.getView();

			tblTagFilter = new Table<TagFilter>("Tagfilter", "TagFilter", new TagFilter());
			new TagFilterEdit(tblTagFilter);
			tf = tblTagFilter.getView();

			tblStatistic = new Table<Statistic>("Statistik", "Statistic", new Statistic(), Table.ON_DEMAND);
			new StatisticEdit(tblStatistic);
			st = tblStatistic.getView();

		} catch (Exception ex) {
			Log.log("loading tables", ex);
		}
	}

	@Override
	public void initPanel() {
		// Created before its menu action, which displays it with a null argument.
		overview = new RegionOverview();

		overviewAction = new MenuAction("Regionsübersicht") {

			@Override
			public void act() {
				overview.display(null);

			}
		};

		// The profile list fills the window centre; the generate action reads its selected rows.
		profileLister = tblProfile.getLister().getPanel();
		getContentPane().add(profileLister, BorderLayout.CENTER);
		profileLister.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

		JPanel top = new JPanel(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		top.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

		// Item order matters: setFilter interprets the index, so inserting or reordering entries
		// changes which filters apply.
		topoFilter = new JComboBox(new String[] { translate("filterAll", "Alle Objekte"), translate("filterPoints", "Alle POIs"), translate("filterAreas", "Flächen"), translate("filterWays", "Wege"), translate("filterPointsNoArea", "POIs ohne Flächen"),
				translate("filterPointsArea", "POIs mit Flächen"), translate("filterMarks", "Wegmarkierung") });
		/*
		 * 0: alle Objekte 1: Alle POIs 2: Alle Flächen 3: Alle Wege 4: POIs ohne Fläche 5: POIs mit Fläche 6: Wegmarkierungen
		 */
		topoFilter.setSelectedIndex(NDSC.config.getInt("topoFilter", 0));
		topoFilter.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Every selection change is saved at once, not only when the program exits.
				NDSC.config.set("topoFilter", topoFilter.getSelectedIndex());
				NDSC.config.save();
			}
		});

		optionAction = new MenuAction(translate("menuSettings", "Einstellungen")) {

			@Override
			public void act() {
				showOptions();
			}
		};
		MenuAction typAction = new MenuAction(translate("menuObjects", "Kartenobjekte")) {

			@Override
			public void act() {
				// Passing false applies only the topology part of setFilter, none of the route_
				// tag conditions used for rules.
				setFilter(tblMapItem.getLister().getView(), false);
				tblMapItem.getLister().setVisible(true);
			}
		};

		MenuAction regionAction = new MenuAction(translate("menuRegion", "Regionen")) {

			@Override
			public void act() {
				tblRegion.getLister().setVisible(true);
			}
		};

		MenuAction outlineAction = new MenuAction(translate("menuReplacement", "Ersetzungen")) {

			@Override
			public void act() {
				tblConversion.getLister().setVisible(true);
			}
		};

		MenuAction routeAction = new MenuAction(translate("menuRoutes", "Routen")) {

			@Override
			public void act() {
				tblRoute.getLister().setVisible(true);
			}
		};

		routeAssignAction = new MenuThreadAction(translate("menuAssignRoutes", "Routen bewerten")) {

			@Override
			public void act() {
				// Filters are cleared and the view set to the id index before evaluation, so
				// evaluateRoutes sees every route.
				Lister<Route> lister = tblRoute.getLister();
				View<Route> vr = lister.getView();
				vr.clearFilter();
				vr.setIndex(Route.INDEX_ID);
				Route.evaluateRoutes(vr);

				// Filter updating is switched off while the five conditions are added and switched
				// back on afterwards; the list then keeps routes with show false, a non-blank name
				// and render hint, distance above Route.MIN_LENGTH and no "?" in the name.
				vr.enableFilterUpdate(false);
				vr.addFilter("show", false);
				vr.addFilter("name", Condition.GREATER, " ", false);
				vr.addFilter("distance", Condition.GREATER, Route.MIN_LENGTH);
				vr.addFilter("renderHint", Condition.GREATER, " ", false);
				vr.addFilter("name", Condition.CONTAINS_NOT, "?", false);
				vr.enableFilterUpdate(true);
				vr.setIndex(4);

				lister.setVisible(true);
				// Scrolls the lister back to its first row after the new filter and index are
				// applied.
				lister.getPanel().ensureRowVisible(0);
			}
		};

		// Evaluates all routes like routeAssignAction, then prints to standard output every
		// way-marker icon that no route's iconRule or icon2Rule refers to.
		routeCountAction = new MenuThreadAction("Routen zählen") {

			@Override
			public void act() {
				Lister<Route> lister = tblRoute.getLister();
				View<Route> vr = lister.getView();
				vr.clearFilter();
				vr.setIndex(Route.INDEX_ID);
				Route.evaluateRoutes(vr);

				System.out.println("Unbenutzte Symbole");
				// The key set is copied into a new set, so removing names below leaves the marker
				// map itself untouched.
				Set<String> icons = new HashSet<String>(Symbol.getWayMarkers(Symbol.ICON).keySet());
				// goTop, eof and skip walk the view from its first record to its end; skip returns
				// the next record.
				Route r = vr.goTop();
				while (!vr.eof()) {
					if (!r.iconRule.isEmpty()) {
						String ir = (String) r.iconRule.get("value");
						if (ir != null && !ir.isEmpty()) {
							// The first five characters are cut off and the rest is lower-cased
							// before matching, e.g. "abcdeFoo" removes "foo"; a non-empty value
							// shorter than five characters would throw here.
							icons.remove(ir.substring(5).toLowerCase());
						}
					}

					if (!r.icon2Rule.isEmpty()) {
						String ir = (String) r.icon2Rule.get("value");
						if (ir != null && !ir.isEmpty()) {
							icons.remove(ir.substring(5).toLowerCase());
						}
					}
					r = vr.skip();
				}
				for (String icon : icons) {
					System.out.println(icon);
				}
			}
		};

		MenuAction mapAction = new MenuAction(translate("menuRender", "Renderregeln")) {

			@Override
			public void act() {
				setFilter(tblMapRule.getLister().getView(), true);
				tblMapRule.getLister().setVisible(true);
			}
		};

		wizardAction = new MenuAction("Wizard") {

			@Override
			public void act() {
				Wizard.display();
			}
		};

		MenuAction layerAction = new MenuAction(translate("menuLayers", "Ebenen")) {

			@Override
			public void act() {
				tblLayer.getLister().setVisible(true);
			}
		};

		generateAction = new MenuThreadAction(translate("menuGenerate", "Generieren")) {

			@Override
			public void act() {
				// Rows are processed in the order returned, and each is deselected only after its
				// profile generated successfully; the first failure stops the loop, so with rows
				// {1, 3, 4} and a failure on 3, row 1 is deselected while 3 and 4 stay selected.
				JTable list = profileLister.getList();
				if (list.getSelectedRowCount() > 0) {
					int rows[] = profileLister.getList().getSelectedRows();
					for (int i = 0; i < rows.length; i++) {
						int row = rows[i];
						if (!generator.generate((Profile) profileLister.getView().goTo(row))) {
							return;
						}
						list.removeRowSelectionInterval(row, row);
					}
				}
			}
		};
		generate = generateAction.getButton();
		// The icon is loaded from a file name relative to the working directory.
		generate.setIcon(new ImageIcon("osmc_small.png"));

		lastDate = new JTextField();
		lastDate.setEditable(false);
		// The placeholder text is shown until a first import date has been stored.
		lastDate.setText(NDSC.config.get("lastImport", "<kein Datum>"));

		// Ten components fill the two-by-five grid row by row: routes, regions, layers, filter box
		// and objects on top; wizard, overview, replacements, date and rules below.
		JPanel buttons = new JPanel(new GridLayout(2, 5, 5, 5));
		top.add(buttons, BorderLayout.NORTH);
		buttons.add(routeAction.getButton());
		buttons.add(regionAction.getButton());
		buttons.add(layerAction.getButton());
		buttons.add(topoFilter);
		buttons.add(typAction.getButton());
		buttons.add(wizardAction.getButton());
		buttons.add(overviewAction.getButton());
		buttons.add(outlineAction.getButton());
		buttons.add(lastDate);
		buttons.add(mapAction.getButton());

		// The variable is reused for the bottom bar: options on the left, generate on the right
		// and the status label filling the centre.
		top = new JPanel(new BorderLayout(10, 0));
		getContentPane().add(top, BorderLayout.SOUTH);
		top.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

		status = new JLabel();
		status.setOpaque(true);
		top.add(optionAction.getButton(), BorderLayout.WEST);
		top.add(generate, BorderLayout.EAST);
		top.add(status);
	}

	/**
	 * Rebuilds the view's filter from the topology box. With rules set, indexes 1, 4 and 5 exclude
	 * the route_ tag, 4 also needs autoIcon NONE, 5 needs autoIcon other than NONE, and 6 needs
	 * tag route_. Indexes above 3 then fall back to 1, and any index above 0 filters topo on index
	 * minus one: index 2 gives topo 1, index 5 gives topo 0. Index 0 leaves the view unfiltered.
	 */
	private void setFilter(View v, boolean rules) {
		v.clearFilter();
		int sel = topoFilter.getSelectedIndex();
		if (rules) {
			switch (sel) {
			case 1:
				v.addFilter("tag", Condition.NOT_EQUAL, "route_", false);
				break;
			case 4:
				v.addFilter("tag", Condition.NOT_EQUAL, "route_", false);
				v.addFilter("autoIcon", MapRule.AreaIcon.NONE);
				break;
			case 5:
				v.addFilter("tag", Condition.NOT_EQUAL, "route_", false);
				v.addFilter("autoIcon", Condition.NOT_EQUAL, MapRule.AreaIcon.NONE);
				break;
			case 6:
				v.addFilter("tag", Condition.EQUAL, "route_", false);
				break;
			}
		}
		if (sel > 3) {
			sel = 1;
		}
		if (sel > 0) {
			v.addFilter("topo", sel - 1);
		}
	}

	/**
	 * Uses optionAction and wizardAction, which exist only after initPanel has run.
	 */
	@Override
	public void initMenu(JMenuBar menuBar) {

		JMenu m = new JMenu(translate("menuFile", "Datei"));
		menuBar.add(m);
		m.add(Log.getShowLogAction().getItem());
		m.add(optionAction.getItem());
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getCancelAction(translate("menuCancel", "Abbruch ohne Speichern")));
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getSaveAction(translate("menuSave", "Zwischenspeichern")));
		m.add(NDSCMenuAction.getSaveQuitAction(translate("menuQuit", "Beenden")));

		m = new JMenu(translate("menuData", "Daten"));
		menuBar.add(m);
		m.add(NDSCMenuAction.getListAction(tblRegion));
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblMapRule));
		m.add(NDSCMenuAction.getListAction(tblMapItem));
		m.add(NDSCMenuAction.getListAction(tblLevel));
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblConversion));
		m.add(NDSCMenuAction.getListAction(tblRoute));
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblLayer));
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblTagFilter));
		m.add(new MenuAction("Ignorierte Tags") {

			@Override
			public void act() {
				Lister lst = tblTagFilter.getLister();
				// Shows only tag filters whose ignore field is true; the next item does the same
				// for keep.
				lst.getView().setFilter("ignore", true);
				lst.setVisible(true);
			}
		}.getItem());
		m.add(new MenuAction("Durchreich-Tags") {

			@Override
			public void act() {
				Lister lst = tblTagFilter.getLister();
				lst.getView().setFilter("keep", true);
				lst.setVisible(true);
			}
		}.getItem());
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblGarminDef));
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblPlanet));

		m = new JMenu(translate("menuTools", "Werkzeuge"));
		menuBar.add(m);
		m.add(wizardAction.getItem());
		m.add(NDSCMenuAction.getListAction(tblStatistic));
		m.add(new JSeparator());
		m.add(new MenuAction(translate("menuImportIcon", "Icons anlegen")) {

			@Override
			public void act() {
				new IconImporter();
			}
		}.getItem());
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblReport));
		m.add(NDSCMenuAction.getListAction(tblArea));
		m.add(new MenuAction("Verzeichnisse erzeugen") {

			@Override
			public void act() {
				new Reporter().createReports(true);
			}
		}.getItem());
		m.add(new JSeparator());
		m.add(NDSCMenuAction.getListAction(tblDensity));
		m.add(NDSCMenuAction.getListAction(tblSegment));
		m.add(new JSeparator());
		m.add(new MenuAction("JOSM Stil erzeugen") {

			@Override
			public void act() {
				new JosmMapper().generate();
			}
		}.getItem());
		m.add(new MenuAction("TYP File erzeugen") {

			@Override
			public void act() {
				Lister<Profile> l = tblProfile.getLister();
				int rows[] = l.getPanel().getList().getSelectedRows();
				// The type file is written only when exactly one profile is selected; with none or
				// several, nothing happens.
				if (rows != null && rows.length == 1) {
					Profile p = l.getView().goTo(rows[0]);
					new GarminMapper().generateTypFile(p);
				}
			}
		}.getItem());

		m = new JMenu("Hilfe");
		menuBar.add(m);
		m.add(new MenuAction("Anleitung") {

			@Override
			public void act() {
				// Opens the online manual in the system browser through Exec.
				Exec.openURL("http://composer.example/index.php/MC/Anleitung");
			}
		}.getItem());
		m.add(new JSeparator());
		m.add(new MenuAction(translate("menuAbout", "über OSM Composer...")) {

			@Override
			public void act() {
				Options.showAbout();
			}
		}.getItem());
	}

	private void showOptions() {
		if (options == null) {
			options = Options.getOptionDialog(this);
		}
		options.display();
	}

	public static MapComposer getInstance() {
		return instance;
	}

	/**
	 * While running, the generate button is disabled and the status label turns white; afterwards
	 * the label takes the button's background again.
	 */
	public void setGeneratorStatus(boolean running) {
		generate.setEnabled(!running);
		if (running) {
			status.setBackground(Color.WHITE);
		} else {
			status.setBackground(generate.getBackground());
		}
	}

	public void setText(String msg) {
		// Two leading spaces pad the text; when the frame is hidden, as in batch mode, the message
		// also goes to standard output.
		status.setText("  " + msg);
		if (!isVisible()) {
			System.out.println(msg);
		}
	}

	public void storeDate(long time) {
		// The pattern gives day and month without leading zeros and a two-digit year, separated by
		// dots; format accepts the millisecond long directly.
		SimpleDateFormat format = new SimpleDateFormat("d.M.yy");
		String value = format.format(time);
		lastDate.setText(value);
		NDSC.config.set("lastImport", value);
		NDSC.config.save();
	}

	/**
	 * Previews are always created first. The stored composerVersion, "0.0" when missing, is
	 * compared to VERSION as a string: equal returns at once; greater warns outside batch mode and
	 * returns without touching the stored value; smaller runs the DEM and tag-filter migrations
	 * and only then stores VERSION. Example: "1.1".compareTo("1.2b") is negative at the third
	 * character, so migration runs.
	 */
	public static void updateData() {
		MapItem.initialCreatePreviews();

		String fromVersion = NDSC.config.get("composerVersion", "0.0");
		int compare = fromVersion.compareTo(VERSION);
		if (compare == 0) {
			return;
		}

		if (compare > 0) {
			if (!NDSC.batchMode) {
				JOptionPane.showMessageDialog(NDSC.getMain(), "Aufruf mit einer älteren Composer-Version festgestellt.\n\nDie Daten entsprechen V" + fromVersion + " und könnten evtl. durch Bearbeiten\nmit der älteren Version beschädigt werden");
			}
			return;
		}

		if (!NDSC.batchMode) {
			JOptionPane.showMessageDialog(NDSC.getMain(), "Datenformat wird umgestellt von V" + fromVersion + " auf V" + VERSION);
		}
		System.out.println("Migrating data from V" + fromVersion + " to V" + VERSION);
		DemTile.updateData(fromVersion);
		TagFilter.updateData();

		NDSC.config.set("composerVersion", VERSION);
		NDSC.config.save();
	}

	/**
	 * Walks profiles in view order and runs only the first whose name starts with jobName,
	 * returning the generator's result; when none matches it returns false, which stops the batch
	 * loop in main.
	 */
	private boolean batchJob(String jobName) {
		Profile job = pr.goTop();
		while (!pr.eof()) {
			if (job.name.startsWith(jobName)) {
				System.out.println("Starte Job: " + job.name);
				return generator.generate(job);
			}
			job = pr.skip();
		}
		System.out.println("Job nicht gefunden: " + jobName);
		return false;
	}

	public static void main(String[] args) {

		System.out.println("Starting Map Composer V" + VERSION);

		// Batch mode needs "-job" followed by at least one job name; "-job" alone starts the
		// normal window.
		if (args.length > 1 && args[0].equals("-job")) {
			NDSC.batchMode = true;
		}

		// Builds of the library below 162 stop the program with exit code -1 before any data is
		// loaded.
		if (NDSC.getBuild() < 162) {
			JOptionPane.showMessageDialog(null, "Bibliothek ndsc15.jar ist veraltet. Bitte aktualisieren.");
			System.exit(-1);
		}
		configMan = new Config("configMan.props", "Transferrable config");
		MapComposer cmp = new MapComposer();
		// Runs after the constructor, so migration works on the tables created by the frame.
		updateData();
		if (NDSC.batchMode) {
			File blockFile = new File(NDSC.getWorkDir(), "do_not_start_yet");
			// Polls every two seconds until the block file in the work directory is gone; an
			// interrupt is ignored and polling goes on.
			while (blockFile.exists()) {
				System.out.println("Waiting due to block file.");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
				}
			}

			long startTime = System.currentTimeMillis();
			System.out.println("Map Composer V" + MapComposer.VERSION + " Batchmodus");
			cmp.setVisible(false);
			boolean jobOk = true;
			// Jobs run in argument order starting after "-job"; the first failing job ends the
			// loop and the rest are skipped.
			for (int i = 1; i < args.length && jobOk; i++) {
				jobOk = cmp.batchJob(args[i]);
			}
			// Integer division truncates the elapsed time to whole seconds.
			System.out.println("Bearbeitungszeit " + (System.currentTimeMillis() - startTime) / 1000 + "sec");
			// Data is saved whether or not the jobs succeeded; only the exit path differs, with -1
			// after a failure.
			NDSC.save();
			if (jobOk) {
				System.out.println("Composer wird beendet");
				NDSC.exit();
			} else {
				System.out.println("Abbruch nach Fehler!");
				System.exit(-1);
			}
		}
	}

	/*
	 * Baue Autoupdate-Kommando
	 */
	@Override
	public void exitOngoing() {
		// Setting autoComposerUpdate to 0 turns the update call off; a missing setting counts as
		// 1, so the update runs.
		if (NDSC.config.getInt("autoComposerUpdate", 1) == 0) {
			return;
		}
		try {
			// Resolves the directory holding this class's code source, so autoupdate.jar is run
			// from there with the current version as argument.
			File jarDir = new File(MapComposer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			String cmd[] = new String[] { "java", "-jar", "autoupdate.jar", "v" + VERSION };
			Exec.exec(cmd, jarDir, false);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the frame with its title and icon, applies the automatic option setup, then picks the
	 * generator and points field icons at iconDir, or the work directory when that is unset.
	 */
	public MapComposer() {
		super(TITLE, "osmc.png");

		Options.autoConfig();

		generator = Mapper.get();
		FieldIcon.setIconStore(NDSC.config.get("iconDir", NDSC.getWorkDir()));
	}
}
