package nop.ndsc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nop.Config;
import nop.Log;
import nop.gui.Lang;
import nop.gui.LayoutSaver;
import nop.gui.ProgressDialog;
import nop.gui.TranslatingFrame;

/** Provides the minimum startup standard from nop.ndsc package.
    Now including LAF and warning re multiple instances.
*/
public abstract class MainFrame extends TranslatingFrame{
    /** The LAF names to be displayed in an interaktive Menu item
    */
    public static String[] plafNames = {
        "Metal",
        "Windows",
        "Motif"
    };
    /** The LAF classes to be instantiated...
    */
    public static String[] plafs = {
        "javax.swing.plaf.metal.MetalLookAndFeel",
        "com.sun.java.swing.plaf.windows.WindowsLookAndFeel",
        "com.sun.java.swing.plaf.motif.MotifLookAndFeel"
    };
    /** Set by the loader thread when it has ended, built or failed
    */
    private boolean loaderDone;
    
    public MainFrame(String titel, String iconFile){
        this(titel, iconFile, null);
    }
    
    public MainFrame(String titel, String iconFile, String[] args){
        super(titel);
        // The progress dialog is first obtained with this frame. The later calls use the
        // argumentless get().
        ProgressDialog.get(this);
        NDSC.init(this);
        Log.setConfig(NDSC.config);
        // Parameter untersuchen:
        if (args != null) {
            for (int i=0; i < args.length; i++){
                // -readonly must be applied before the read-only icon is chosen below.
                if (args[i].equals("-readonly")) NDSC.makeReadOnly();
            }
        }
        ImageIcon icon = null;
        if (NDSC.isReadOnly()) {
            icon = new ImageIcon(NDSC.getWorkDir() + "ro_" + iconFile);
        }
        // A constructor never yields null, so this branch runs only when not read-only.
        if (icon == null) {
            icon = new ImageIcon(NDSC.getWorkDir() + iconFile);
        }
        setIconImage(icon.getImage());
        Log.setOwner(this);
        // initialize LookAndFeel...
        int plaf = NDSC.config.getInt("lookAndFeelIndex", -1);
        String laf = "";
        // A valid lookAndFeelIndex (0 to 2) wins. Otherwise the class name under "lookAndFeel" is
        // used, defaulting to the system look and feel.
        if (plaf >= 0 && plaf < plafs.length){
            laf = plafs[plaf];
        }
        else {
            laf = NDSC.config.get("lookAndFeel", UIManager.getSystemLookAndFeelClassName());
        }
        try {
            UIManager.setLookAndFeel(laf);
        }
        catch (Exception ex) {
            // Falls back to the system look and feel. If that also fails, only the stack trace is
            // printed.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
        // The progress dialog existed before the look and feel changed, so its UI is refreshed
        // here.
        SwingUtilities.updateComponentTreeUI(ProgressDialog.get());
        // Closing is handled by the windowClosing listener in buildGUI, which saves and quits.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        NDSC.checkMultipleInstance(titel);
        // Loading, link completion and building the GUI all run on this thread while the
        // constructor waits.
        new Thread(
            new Runnable(){
                public void run() {
                    try {
                        ProgressDialog.get().start(Lang.translate("ndsc", "Main.loading", "Datenbestand wird geladen"),
                        NDSC.savedRecordCount());
                        initData();
                        NDSC.completeLinks();
                        ProgressDialog.get().end();
                        buildGUI();
                    }
                    // wakes up the waiting constructor, also when loading failed
                    finally {
                        // Set in finally, so an exception during loading still releases the
                        // waiting constructor.
                        synchronized(MainFrame.this){
                            loaderDone = true;
                            MainFrame.this.notify();
                        }
                    }
                }
            }
        ).start();
        // Wartet darauf, daß im neuen Thread das Laden der Daten fertig ist!!!
        synchronized(this){
            try {
                while (!loaderDone) wait();
            }
            // Failure ignored...
            catch (InterruptedException ex) { }
            // Reached even after a failed load or an interrupt, so startupCompleted can run on
            // incomplete data.
            NDSC.loadingPhase = false;
            
            startupCompleted();
        }
    }
    
    // Builds the frame; the loader thread then wakes up the waiting constructor...
    private synchronized void buildGUI(){
        addWindowListener(
            new WindowAdapter(){
                @Override
                public void windowClosing(WindowEvent we){
                    NDSC.saveAndQuit();
                }
            }
        );
        initPanel();
        JMenuBar menu = new JMenuBar();
        setJMenuBar(menu);
        initMenu(menu);
        pack();
        // suche gespeichertes Layout und stelle es wieder her
        new LayoutSaver("Layout/MainFrame", this);
        
        setVisible(true);
    }


    public abstract void initData();
    public void initPanel(){};
    public void initConfiguration(Config config){};
    public abstract void initMenu(JMenuBar menu);
     
    /** Overwrite, this method is called after loading the data
        and visualizing the main dialogue...
    */
    public void startupCompleted(){
    }
    
    /** Callback for quick'n'dirty app shutdown...
    */
    public void exitOngoing(){}
}
