package nop.osmc.wizard.items;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.TopoClass;
import nop.osmc.wizard.Wizard;

/**
 * Ein Element für die Darstellung der Gruppe Topo.
 * Dies kann ein Punkt, eine Linie oder eine Fläche sein.
 */
public class TopoNode extends BaseNode<ItemNode> {

   //-------------------------------------------------------------
   // Klassenvariable

   private static ImageIcon
      nodeIcon    =new ImageIcon("topo_node.png")
    , wayIcon     =new ImageIcon("topo_way.png")
    , areaIcon    =new ImageIcon("topo_area.png")
    , inactiveIcon=new ImageIcon("rule_ignore.png")
    ;

   /**
    * Indexed by topo ID, so each name's position must match its TopoClass ID; an ID outside 0 to 2
    * throws ArrayIndexOutOfBoundsException.
    */
   private static String[] TOPOCLASS={"Punkt","Fläche","Linie"};

   //-------------------------------------------------------------

   public TopoNode(long topoID) {
      super(TOPOCLASS[(int)topoID]);
      id=topoID;
      // An ID not listed here leaves the group without an icon.
      switch ((int)id) {
        case TopoClass.POINT   : icon=nodeIcon; break;
        case TopoClass.POLYGON : icon=areaIcon; break;
        case TopoClass.LINE    : icon=wayIcon;  break;
      } // end switch
   } // end TopoNode

   //-------------------------------------------------------------

   public ItemNode create(long value) {
      // Items are added through add(MapItem), never through append.
      return null;
   } // end create

   //-------------------------------------------------------------

   public void add(MapItem item) {
      ItemNode node=new ItemNode(item);
      add(node);
   } // end add

   //-------------------------------------------------------------

   /**
    * Verwendung des Objekts zählen.
    * Falls das Objekt hier bisher noch nicht verzeichnet ist,
    * als inaktiv hinzufügen.
    */
   public void mark(MapItem use) {
      // Uses a direct increment, so the group and root counts stay unchanged. A known item at 1 is
      // drawn bold; an unknown item is added as inactive with count 0 and drawn grey.
      ItemNode node=find(use.id);
      if (node!=null) {
         node.count++;
      } else {
         node=new ItemNode(use);
         node.icon=inactiveIcon;
         add(node);
      } // end if
   } // end mark

   //-------------------------------------------------------------

   public void remove(MapItem use) {
      ItemNode node=find(use.id);
      if (node!=null) {
         children.remove(node);
      } // end if
   } // end remove

   //-------------------------------------------------------------

   /**
    * Rechtsklick mit Operationen für das aktive Element.
    */
   public void getPopup(Wizard wiz,JPopupMenu m) {
      // The new item is preset with this group's topo type before the mask opens.
      m.add(new MenuAction("Neues Objekt erstellen") {
         public void act() {
            MapItem item=MapComposer.mi.create();
            item.topo.set(TopoNode.this.id);
            wiz.edit(item,Editor.Action.CREATE);
         } // end act
      }.getItem());
   } // end getPopup

   //-------------------------------------------------------------
} // end TopoNode
