package nop.osmc.wizard;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

import nop.gui.AbstractDialog;
import nop.gui.LayoutSaver;
import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.editor.EditorListener;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.wizard.items.ItemPanel;
import nop.osmc.wizard.nodes.ValueNode;
import nop.osmc.wizard.nodes.WizardPanel;

/**
 * Non-modal dialog with at most one instance, reached through display(); closing disposes it, and
 * the next display() builds a new one.
 */
public class Wizard extends AbstractDialog implements ClipboardOwner {

   //-------------------------------------------------------------
   // Konstanten

   public static final int
     MODE_USE    =0
   , MODE_ALPHA  =1
   , MODE_RENDER =2
   ;

   //-------------------------------------------------------------
   // Variable

   private static Wizard instance;

   /**
    * Darstellung des Regel-Generators
    */
   private WizardPanel wiz;

   /**
    * Darstellung der vorhandenen Kartenobjekt-Definitionen
    */
   private ItemPanel items;

   /**
    * Art der Darstellung.
    * <p>
    * <ol>
    * <li>{@link #MODE_USE}: Tags nach Häufigkeit der Verwendung.
    * <li>{@link #MODE_ALPHA}: Alphabetische Referenz.
    * <li>{@link #MODE_RENDER}: Dargestellte Tags.
    * </ol>
    */
   protected JComboBox mode;

   /**
    * Bereits definierte Umsetzungen in der Style-Tabelle als solche
    * kennzeichnen. Bezieht sich auf die Darstellung links im Wizard.
    */
   protected JCheckBox showConversion;

   /**
    * Nach Editieren die Anzeigen aktualisieren (links und rechts).
    */
   protected JCheckBox autoUpdate;

   /**
    * Der Callback nach Bearbeiten eines Datensatzes wird einmalig verwendet,
    * danach wird er vom Editor wieder entfernt.
    */
   private EditorListener editCallback;

   /**
    * Wenn im Wizard Umsetzungsregeln gebildet werden, werden
    * Zoom und Layer der zuletzt bearbeiteten Regel vorgeschlagen.
    */
   private long lastZoom = 22, lastLayer;


   //-------------------------------------------------------------

   private Wizard() {
      // The false flag makes the dialog non-modal, so the main window stays usable while the
      // wizard is open.
      super(NDSC.getMain(), "Wizard of OSM", false);
      JPanel pane=new JPanel(new BorderLayout(10,10));
      getContentPane().add(pane);
      pane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

      //---------- Zwei Bereiche, in der Mitte getrennt
      pane.add(wiz=new WizardPanel(this));
      // The rule generator fills the centre; the tree of map items sits on the right.
      pane.add(items=new ItemPanel(this),BorderLayout.EAST);

      //---------- Schaltleiste
      cancelButton.setText("Neu einlesen");
      // Selected by default, so afterEdit refreshes the views after every confirmed edit.
      addButton(autoUpdate=new JCheckBox("automatisch"));
      autoUpdate.setSelected(true);
      addButton(new JLabel("Ansicht"));
      // The entry order must match MODE_USE, MODE_ALPHA and MODE_RENDER, because
      // getSelectedIndex() is passed on as the mode.
      addButton(mode=new JComboBox<String>(new String[] {
         "Tags nach Häufigkeit", "Alphabetische Referenz", "Dargestellte Tags"
         }));
      addButton(showConversion=new JCheckBox("Ersetzungsregeln"));
      showConversion.setSelected(true);

      //---------- Schliessen beendet den Dialog,
      //           beim nächsten Aufruf entsteht ein neuer
      WindowListener[] listeners=getWindowListeners();
      // Drops the first registered window listener, so closing the window runs only actionOK below
      // and disposes the dialog.
      removeWindowListener(listeners[0]);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent we) {
            actionOK();
         } // end windowClosing
      });

      //---------- Änderungen auf der Anzeige führen zu Neuaufbau
      ActionListener reconfigure= new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // View settings rebuild only the left tree; the map item tree is kept.
            refreshData(false);
         } // end actionPerformed
      };
      mode.addActionListener(reconfigure);
      showConversion.addActionListener(reconfigure);

      //---------- Listener für Datenänderung
      editCallback=new EditorListener() {
         // The same listener object is used for every edit; afterEdit unregisters it, and edit()
         // registers it again.
         public void actionOk(Record record) {
            afterEdit(record);
         } // end actionOk
         public void actionCancel() {
         } // end actionCancel
      };

      //---------- Daten erstmalig einlesen
      refreshData(true);

      pack();
      new LayoutSaver("WizardOfOSM", this);
   } // end Wizard

   //-------------------------------------------------------------

   /**
    * Aktualisierung der Zuordnungsregeln nach Bedarf.
    * {@link #lastZoom} und {@link #lastLayer} merken
    * für weitere Abarbeitung des Wizard.
    */
   private void afterEdit(Record record) {
      // The callback is one-shot: it is removed from the editor before anything else, so later
      // edits from elsewhere do not reach the wizard.
      Table table=record.getEditorView().getTable();
      table.getEditor().setEditListener(null);

      // Zoom and layer are remembered only from map rules, as proposals for the next rule built in
      // combine (start values 22 and 0).
      if (table==MapComposer.tblMapRule) {
         lastZoom = ((MapRule)record).zoom;
         lastLayer= ((MapRule)record).layer.getID();
      } // end if

      if (autoUpdate.isSelected()) {
         // Only an edited map item rereads the right tree; any other table rebuilds just the left
         // tree.
         refreshData(table==MapComposer.tblMapItem);
      } // end if
   } // end afterEdit

   //-------------------------------------------------------------

   public static void display() {
      // The first call creates and shows the dialog; later calls only raise the existing window
      // until actionOK resets instance.
      if (instance==null) {
         instance=new Wizard();
         instance.setVisible(true);
      } else {
         instance.setVisible(true);
         instance.toFront();
      } // end if
   } // end display

   //-------------------------------------------------------------

   /**
    * Aufbau der Anzeige erneuern.
    * Nur bei <b>all</b> wird auch der Baum der Kartenobjekte
    * neu eingelesen.
    */
   public void refreshData(boolean all) {
      if (all) {
         items.rebuildTree(mode.getSelectedIndex());
      } // end if
      wiz.rebuildTree(mode.getSelectedIndex(),showConversion.isSelected());
   } // end refreshData

   //-------------------------------------------------------------

   /**
    * Schaltfläche "Neu einlesen": alle Daten neu einlesen.
    */
   public void actionCancel() {
      refreshData(true);
   } // end actionCancel

   /**
    * Modul vollständig beenden.
    */
   public void actionOK() {
      setVisible(false);
      dispose();
      // Reset so that the next display() builds a fresh dialog.
      instance=null;
   } // end actionOK

   //-------------------------------------------------------------

   /**
    * Bearbeiten über eine Datenmaske.
    * Die Darstellung wird danach aktualisiert,
    * sofern die automatische Aktualisierung eingeschaltet ist.
    *
    * @return
    *    <b>true</b>: Bearbeiten war möglich, der Dialog ist geöffnet.
    */
   public boolean edit(Record record,Editor.Action action) {
      // A null record, or an edit the editor refuses, returns false and registers no callback.
      if (record!=null) {
         Editor editor=record.getEditorView().getTable().getEditor();
         if (editor.edit(record,action)) {
            // The listener is set only after the mask was opened, so afterEdit runs only for edits
            // that really started.
            editor.setEditListener(editCallback);
            return true;
         } else
            return false;
      } else
         return false;
   } // end edit

   //-------------------------------------------------------------

   /**
    * Erzeugt eine Umsetzungsregel, indem ein
    * Tag-Wert-Paar mit einem Kartenobjekt kombiniert wird.
    * Dabei wird gleich die Datenmaske geöffnet.
    */
   public boolean combine(ValueNode node,int itemID) {
      MapItem item=MapComposer.tblMapItem.getAccessView().gotoID(itemID);
      if (item!=null) {
         boolean topoMatch=false;
         // A "node" topo matches only POINT items; any other topo matches LINE or POLYGON items. A
         // mismatch just beeps and creates no rule.
         if (node.getTopo().equals("node")) {
            topoMatch=item.topo.equals(TopoClass.POINT);
         } else {
            topoMatch=item.topo.equals(TopoClass.LINE) || item.topo.equals(TopoClass.POLYGON);
         } // end if
         if (topoMatch) {
            // The new rule takes its topo and item from the map item, tag and value from the node,
            // and zoom and layer from the last edited rule.
            MapRule rule=MapComposer.mr.create();
            rule.topo.set(item.topo);
            rule.tag=node.getTag();
            rule.value=node.getValue();
            rule.garmin.set(item);
            rule.zoom=lastZoom;
            rule.layer.set(lastLayer);
            edit(rule,Editor.Action.CREATE);
         } else
            Toolkit.getDefaultToolkit().beep();
      } // end if
      // Returns false in every case, including when the mask was opened.
      return false;
   } // end combine

   //-------------------------------------------------------------

   /**
    * Wenn im WizardPanel ein Garmin-Objekt ausgewählt wird,
    * dessen Verwendung darstellen.
    */
   public void showGarminItem(long garminID) {
      items.show(garminID);
   } // end showGarminItem

   //-------------------------------------------------------------

   /**
    * Aus einem Panel heraus Texte in die Zwischenablage schreiben.
    * Der Wizard selbst ist dabei der Besitzer der Zwischenablage.
    */
   public void sendToClipboard(String aString) {
      StringSelection stringSelection=new StringSelection(aString);
      Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
      // The wizard is the clipboard owner; lostOwnership is empty, so nothing is released when
      // another program takes over.
      clipboard.setContents(stringSelection,this);
   } // sendToClipboard

   public void lostOwnership(Clipboard clipboard,Transferable contents) {}

   //-------------------------------------------------------------

   /**
    * Einen Knoten im Baum auf- oder zuklappen.
    */
   public void expandNode(TreeNode node,boolean expand) {
      wiz.expandNode(node,expand);
   } // end expandNode

   //-------------------------------------------------------------
} // end class Wizard
