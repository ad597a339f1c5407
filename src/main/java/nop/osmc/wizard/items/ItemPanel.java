package nop.osmc.wizard.items;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.wizard.Wizard;

/**
 * Das Panel zeigt die Menge aller Kartenobjekte an,
 * sowohl jene welche benutzt werden
 * als auch jene die derzeit keine Verwendung finden.
 */
public class ItemPanel extends JPanel
 implements TreeCellRenderer, DragGestureListener, DragSourceListener {

   //-------------------------------------------------------------
   // Variable

   /**
    * Der umgebende Wizard, an den Bearbeitungen aus dem
    * Popup-Menü weitergegeben werden.
    */
   private Wizard parent;

   /**
    * Anzeige aller zu benutzenden Objekte der Karte
    */
   protected JTree tree;

   protected RootNode root;
   protected DefaultTreeModel model;

   /**
    * Quelle für Drag & Drop der Kartenobjekte.
    */
   private DragSource dragSource = null;


   //-------------------------------------------------------------

   public ItemPanel(Wizard wiz) {
      super(new BorderLayout());
      parent=wiz;
      setPreferredSize(new Dimension(350,300));

      //---------- Erster Zustand vom Rahmenbaum
      tree=new JTree(model);
      tree.setRootVisible(true);
      tree.getSelectionModel().setSelectionMode(
         TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.setCellRenderer(this);
      // Row height 0 lets every row take the preferred height of the renderer component.
      tree.setRowHeight(0);

      //---------- Scrollpane
      JScrollPane scroll=new JScrollPane(tree
         , JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
         , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      add(scroll);

      // ---------- Drag Aktivierung
      dragSource = new DragSource();
      // Dragging starts on the tree and offers only a move action.
      dragSource.createDefaultDragGestureRecognizer(tree,
               DnDConstants.ACTION_MOVE, this);

      // ---------- Maus-Aktivitäten werden erfasst
      MouseListener mlist=new MouseAdapter() {
         public void mousePressed(MouseEvent  me) {
            // Both press and release are passed on, because which of them is the popup trigger
            // depends on the platform.
            mouseHandler(me);
         } // end mousePressed
         public void mouseReleased(MouseEvent me) {
            mouseHandler(me);
         } // end mouseReleased
      };
      tree.addMouseListener(mlist);
   } // end ItemPanel

   /**
    * Daten neu einlesen, sortieren und den Baum neu aufbauen.
    *
    * @param mode
    *    Modus der Darstellung im Rahmenbaum.
    */
   public void rebuildTree(int mode) {
      // loadData replaces root, so sorting and the new model must follow in this order.
      loadData();
      root.consolidate(mode);
      model= new DefaultTreeModel(root);
      tree.setModel(model);
   } // end rebuildTree

   //-------------------------------------------------------------

   /**
    * Rechte Maustaste bedeutet die Anzeige eines Popup-Menüs
    * für die angeklickte Zeile, die dazu ausgewählt wird.
    * Vorbereitungen dazu.
    */
   public void mouseHandler(MouseEvent me) {
      if (me.isPopupTrigger()) {
         // A click on a row selects that row first; a click on empty space uses the existing
         // selection.
         TreePath selection=tree.getPathForLocation(me.getX(),me.getY());
         if (selection!=null) {
            tree.setSelectionPath(selection);
         } else {
            selection=tree.getSelectionPath();
         } // end if
         BaseNode node=null;
         if (selection!=null) {
            node=(BaseNode)selection.getLastPathComponent();
         } // end if
         JPopupMenu popup=new JPopupMenu();
         if (node!=null) {
            node.getPopup(parent,popup);
         } // end if
         // The menu appears only if the node added entries; groups without entries show nothing.
         if (popup.getComponentCount()>0) {
            popup.show(tree,me.getX(),me.getY());
         } // end if
      } // end if
   } // end mouseHandler

   //-------------------------------------------------------------

   /**
    * Erzeugen einer Zelle: das Darstellungs-Objekt wird
    * von jedem Knoten einzeln erzeugt.
    */
   public Component getTreeCellRendererComponent(JTree tree,Object value
        , boolean selected, boolean expanded, boolean leaf, int row
        , boolean hasFocus) {
      // The shared component is returned, so the background must be set again on every call.
      Component render=((BaseNode)value).getRender();
      if (selected) {
         render.setBackground(Color.LIGHT_GRAY);
      } else {
         render.setBackground(tree.getBackground());
      } // end if
      return render;
   } // end getTreeCellRendererComponent

   //-------------------------------------------------------------

   /**
    * Erzeugt den Baum der Kartenobjekte.
    */
   protected void loadData() {
      root= new RootNode();
      //---------- Einlesen der benutzbaren Kartenobjekte
      MapComposer.mi.setFilter("usable",true);
      MapItem item=MapComposer.mi.goTop();
      while (!MapComposer.mi.eof()) {
         root.add(item);
         item=MapComposer.mi.skip();
      } // end while
      //---------- Zählung der Verwendung durch aktive Regeln
      MapComposer.mr.setFilter("active",true);
      MapRule rule=MapComposer.mr.goTop();
      while (!MapComposer.mr.eof()) {
         // A rule without a map item yields null, which mark ignores.
         root.mark((MapItem)rule.garmin.getRecord());
         rule=MapComposer.mr.skip();
      } // end while
   } // end loadData

   //-------------------------------------------------------------

   /**
    * Behandle Drag & Drop: die ID des gewählten Kartenobjekts
    * wird als Text übergeben.
    */
   public void dragGestureRecognized(DragGestureEvent event) {
      // Only a single selected map item can be dragged; the payload is its id as decimal text.
      if (tree.getSelectionCount() != 1)
         return;
      BaseNode node=(BaseNode)tree.getSelectionPath().getLastPathComponent();
      if ( node instanceof ItemNode) {
         StringSelection text = new StringSelection(Long.toString(node.id));
         dragSource.startDrag(event, DragSource.DefaultMoveDrop, text, this);
      } // end if
   } // end  dragGestureRecognized

   public void dragEnter(DragSourceDragEvent dsde) {}
   public void dragOver(DragSourceDragEvent dsde) {}
   public void dropActionChanged(DragSourceDragEvent dsde) {}
   public void dragExit(DragSourceEvent dse) {}
   public void dragDropEnd(DragSourceDropEvent dsde) {}

   //-------------------------------------------------------------

   public void show(long garminID) {
      // Searches only the items directly below each topo group.
      ItemNode node=root.locate(garminID);
      if (node!=null) {
         TreePath path = new TreePath(model.getPathToRoot(node));
                  tree.setSelectionPath(path);
                  tree.scrollPathToVisible(path);
      } // end if
   } // end show

   //-------------------------------------------------------------
} // end class ItemPanel
