package nop.ndsc;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nop.Config;
import nop.Log;
import nop.gui.Lang;
import nop.gui.LayoutSaver;
import nop.ndsc.export.HTMLFormat;
import nop.ndsc.export.ListOutput;
import nop.ndsc.export.TextCSVFormat;
import nop.ndsc.export.TextSpaceFormat;
import nop.ndsc.export.TextTabbedFormat;
import nop.ndsc.view.FilterManager;

/**
 * Static registry of the database: work directory, configuration, the tables and
 * the system tables for id management ({@link IDManager}) and settings ({@link Setting}).
 * Tables are stored as "name.tbl" in the work directory, the configuration as "ndsc.props".
 */
public final class NDSC {

    /** build number of this library */
    public static final int BUILD = 162;
    /** file name of the configuration in the work directory */
    public static final String CONFIG_FILE = "ndsc.props";
    /** table (file) name of the id manager system table */
    public static final String ID_TABLE = "IDManager";
    /** table (file) name of the settings system table */
    public static final String SETTING_TABLE = "Setting";
    /** lock file in the work directory marking a running instance */
    public static final String LOCK_FILE = "ndsc.lock";

    /** application configuration, valid after init */
    public static Config config;
    /** no dialogs: the program runs a batch job */
    public static boolean batchMode;
    /** true until the main frame is built; views defer on-demand loading meanwhile */
    public static boolean loadingPhase = true;
    /** save all tables as plain text even if they have a pbf connector */
    public static boolean allPlaintext;
    /** target directory (ending with a separator) for source generation instead of loading tables */
    public static String compileDir;

    private static String workDir;
    private static MainFrame main;
    private static boolean readOnly;
    private static final LinkedHashMap<String, Table<?>> tables = new LinkedHashMap<String, Table<?>>();
    private static volatile Table<?> currentTable;
    private static Table<IDManager> idTable;
    private static View<IDManager> idView;
    private static Table<Setting> settingTable;
    private static View<Setting> settingView;
    private static FilterManager filterManager;
    private static FileLock instanceLock;

    private NDSC() {
    }

    /**
     * initialize the database: configuration, export formats, layout storage and
     * the system tables. Called first by the MainFrame constructor.
     *
     * @param mainFrame application main frame
     */
    public static void init(MainFrame mainFrame) {
        main = mainFrame;
        config = new Config(CONFIG_FILE, "NDSC configuration");
        ListOutput out = ListOutput.getInstance();
        out.registerFormat(new HTMLFormat());
        out.registerFormat(new TextCSVFormat());
        out.registerFormat(new TextSpaceFormat());
        out.registerFormat(new TextTabbedFormat());
        try {
            // idTable is still null: the id manager table gets a bootstrap IDManager
            Table<IDManager> ids = new Table<IDManager>("ID Manager", ID_TABLE, new IDManager());
            idView = ids.getView(1);
            // idTable is set only after the table and its view exist, so any getIDManager call
            // during construction still gets a bootstrap instance.
            idTable = ids;
            settingTable = new Table<Setting>("Einstellungen", SETTING_TABLE, new Setting());
            settingView = settingTable.getView(1);
        } catch (Exception ex) {
            Log.log("loading system tables", ex);
            // Without the system tables nothing can run, so the failure aborts init after logging.
            throw new IllegalStateException("NDSC system tables not loaded", ex);
        }
        // Layout storage is registered only once the settings table exists to hold it.
        LayoutSaver.setDataSource(new SettingsDataSource());
        if (main != null) main.initConfiguration(config);
    }

    /**
     * @return the application main frame
     */
    public static MainFrame getMain() {
        return main;
    }

    /**
     * @return work directory (current directory), ending with a file separator
     */
    public static String getWorkDir() {
        if (workDir == null) {
            String dir = System.getProperty("user.dir");
            // This avoids a doubled separator when the current directory is a root such as "/".
            workDir = dir.endsWith(File.separator) ? dir : dir + File.separator;
        }
        return workDir;
    }

    /**
     * @return build number of this library
     */
    public static int getBuild() {
        return BUILD;
    }

    /**
     * @return today as yyyymmdd
     */
    public static int getCurrentDate() {
        LocalDate today = LocalDate.now();
        // Packing the date as year*10000 + month*100 + day keeps the digits in yyyymmdd order, so
        // the ints compare chronologically.
        return today.getYear() * 10000 + today.getMonthValue() * 100 + today.getDayOfMonth();
    }

    /**
     * register a new table under its name; it becomes the current table.
     *
     * @param t table being constructed
     */
    public static void register(Table<?> t) {
        synchronized (tables) {
            // A table with an already registered name replaces the earlier one. It also becomes
            // current, for definitions running while it is constructed.
            tables.put(t.getName(), t);
        }
        currentTable = t;
    }

    /**
     * @param t table to remove from the registry
     */
    public static void unregister(Table<?> t) {
        synchronized (tables) {
            // The entry is removed only if it is this very table, so unregistering a replaced
            // table does not drop its successor.
            if (tables.get(t.getName()) == t) tables.remove(t.getName());
        }
    }

    /**
     * @param name internal table name
     * @return registered table or null
     */
    @SuppressWarnings("rawtypes")
    public static Table getTable(String name) {
        synchronized (tables) {
            return tables.get(name);
        }
    }

    /**
     * @return table being defined (last registered) or being linked by completeLinks
     */
    @SuppressWarnings("rawtypes")
    public static Table getCurrentTable() {
        return currentTable;
    }

    /**
     * @return all registered tables in registration order
     */
    private static ArrayList<Table<?>> getTables() {
        synchronized (tables) {
            // A copy is returned so callers iterate without holding the lock, and registrations
            // meanwhile cause no ConcurrentModificationException.
            return new ArrayList<Table<?>>(tables.values());
        }
    }

    /**
     * complete the late links of all tables once all tables are defined.
     */
    public static void completeLinks() {
        for (Table<?> t : getTables()) {
            // The table is set as current before linking, so link code resolving relative to the
            // current table sees the right one.
            currentTable = t;
            if (t.getHeader() != null) t.getHeader().completeLinks();
        }
    }

    /**
     * @param t table
     * @return a fresh editable copy of the id manager record of the table (created if missing);
     *         a bootstrap instance without update for the id manager table itself
     */
    public static synchronized IDManager getIDManager(Table<?> t) {
        // The id table gets a bootstrap instance, which avoids looking itself up in its own view.
        if (idTable == null || t == idTable) return new IDManager(false);
        String name = t.getName();
        IDManager found = idView.find("name", name);
        if (found == null && !idTable.isReadOnly()) {
            IDManager rec = idView.create();
            rec.name = name;
            rec.update();
            // The record is looked up again after update so the view is positioned on it; the copy
            // below reads that position.
            found = idView.find("name", name);
        }
        // When read-only or not storable, a detached copy carries the counters and limits; changes
        // to it are never written back.
        if (found == null || idTable.isReadOnly()) {
            IDManager copy = new IDManager(false);
            copy.name = name;
            if (found != null) {
                copy.count = found.count;
                copy.lowerLimit = found.lowerLimit;
                copy.upperLimit = found.upperLimit;
            }
            return copy;
        }
        return (IDManager) idView.getRecord(idView.getPosition()).copyForView(idView);
    }

    /**
     * @return number of records of all tables at the last save (progress maximum for loading)
     */
    public static int savedRecordCount() {
        long sum = 0;
        if (idTable != null)
            for (IDManager idm : idTable.getContent().getData())
                sum += idm.count;
        return (int) sum;
    }

    /**
     * @return true if nothing may be saved
     */
    public static boolean isReadOnly() {
        return readOnly;
    }

    /**
     * switch to read-only mode: no table, filter or configuration is saved.
     */
    public static void makeReadOnly() {
        readOnly = true;
    }

    /**
     * save all changed tables (keeping .bak backups), the id managers last, then the
     * stored filters and the configuration. Failures are reported.
     */
    public static void save() {
        saveAll();
    }

    /**
     * @return true if everything was saved
     */
    private static synchronized boolean saveAll() {
        ArrayList<File> backups = new ArrayList<File>();
        StringBuilder failed = new StringBuilder();
        for (Table<?> t : getTables()) {
            // The id table is skipped here and saved after all others, so its counters match the
            // tables as saved.
            if (t != idTable && !t.save(backups)) failed.append('\n').append(t.getViewName());
        }
        if (idTable != null && !idTable.save(backups)) failed.append('\n').append(idTable.getViewName());
        // Filters and configuration are skipped in read-only mode; the tables decide for
        // themselves in save.
        if (!readOnly) {
            if (filterManager != null) filterManager.save();
            if (config != null) config.save();
        }
        if (failed.length() > 0) {
            String msg = Lang.translate("ndsc", "NDSC.saveFailed", "Fehler beim Speichern der Tabellen:${1}",
                failed.toString());
            // In batch mode or without a main frame the failure is only logged, so no dialog
            // blocks.
            if (batchMode || main == null) Log.error(msg);
            else JOptionPane.showMessageDialog(main, msg,
                Lang.translate("ndsc", "NDSC.saveTitle", "Speichern"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * save everything and exit; on failure the user decides whether to exit anyway.
     */
    public static void saveAndQuit() {
        // Short-circuit: the question is asked only when saving failed outside batch mode. In
        // batch mode the program exits even after a failure.
        if (saveAll() || batchMode || JOptionPane.showConfirmDialog(main,
            Lang.translate("ndsc", "NDSC.quitAnyway", "Nicht alle Daten wurden gespeichert.\nTrotzdem beenden?"),
            Lang.translate("ndsc", "NDSC.quitTitle", "Beenden"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            exit();
    }

    /**
     * exit the program without saving.
     */
    public static void exit() {
        // The main frame is told first that exiting is in progress.
        if (main != null) main.exitOngoing();
        System.exit(0);
    }

    /**
     * detect another instance working in the same work directory by a lock file and
     * let the user choose read-only mode, continue or quit.
     *
     * @param title application title
     */
    public static void checkMultipleInstance(String title) {
        // The file stays open deliberately, because closing it would release the lock.
        @SuppressWarnings("resource") // held until the program exits
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(getWorkDir(), LOCK_FILE), "rw");
            instanceLock = file.getChannel().tryLock();
            // tryLock gives null when another process holds the lock. Any exception is treated the
            // same way and leads to the prompt.
            if (instanceLock == null) file.close();
        } catch (Exception ex) {
            Log.fileLog("locking work directory", ex);
            try { if (file != null) file.close(); } catch (Exception e) { }
        }
        if (instanceLock != null) return;
        String msg = Lang.translate("ndsc", "NDSC.multipleInstance",
            "${1} läuft bereits mit diesem Datenbestand.\nÄnderungen könnten verloren gehen.", title);
        if (batchMode) {
            Log.error(msg);
            return;
        }
        String[] options = {
            Lang.translate("ndsc", "NDSC.readOnly", "Nur lesen"),
            Lang.translate("ndsc", "NDSC.continue", "Trotzdem starten"),
            Lang.translate("ndsc", "NDSC.quit", "Beenden")
        };
        int choice = JOptionPane.showOptionDialog(main, msg, title, JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // A closed dialog (-1) continues like "Trotzdem starten".
        if (choice == 0) makeReadOnly();
        else if (choice == 2) System.exit(0);
    }

    /**
     * @return stored filters, loaded on first use
     */
    public static synchronized FilterManager getFilterManager() {
        if (filterManager == null) filterManager = new FilterManager();
        return filterManager;
    }

    /**
     * @param name setting name
     * @return setting or null
     */
    public static synchronized Setting get(String name) {
        return settingView == null ? null : settingView.find("name", name);
    }

    /**
     * store a setting, creating it if needed.
     *
     * @param name setting name
     */
    public static synchronized void set(String name, long v1, long v2, long v3, long v4) {
        // Without a writable settings table the call is silently ignored.
        if (settingTable == null || settingTable.isReadOnly()) return;
        Setting rec;
        // find positions the view on the match, and copyForView gives an editable copy of it.
        if (settingView.find("name", name) != null)
            rec = (Setting) settingView.getRecord(settingView.getPosition()).copyForView(settingView);
        else {
            rec = settingView.create();
            rec.name = name;
        }
        rec.val1 = v1;
        rec.val2 = v2;
        rec.val3 = v3;
        rec.val4 = v4;
        rec.update();
    }

    /**
     * show or remove the wait cursor on all visible windows; may be called from any thread.
     *
     * @param on true for the wait cursor
     */
    public static void setWaitCursor(final boolean on) {
        Runnable apply = new Runnable() {
            public void run() {
                Cursor cursor = on ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor();
                if (main != null) main.setCursor(cursor);
                for (Window w : Window.getWindows())
                    if (w.isShowing()) w.setCursor(cursor);
            }
        };
        // Cursors are changed on the event dispatch thread: directly when already on it, otherwise
        // queued.
        if (SwingUtilities.isEventDispatchThread()) apply.run();
        else SwingUtilities.invokeLater(apply);
    }
}
