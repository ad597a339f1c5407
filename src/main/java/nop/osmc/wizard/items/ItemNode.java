package nop.osmc.wizard.items;

import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.table.FieldIcon;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.wizard.Wizard;

/**
 * Ein Element für die Darstellung eines Kartenobjekts
 * aus der Tabelle der Kartenobjekte.
 */
public class ItemNode extends BaseNode {

   //-------------------------------------------------------------

   public ItemNode(MapItem item) {
      // The tooltip is used as the name only when it is longer than 2 characters; otherwise the
      // item name is used.
      super(item.tooltip.length()>2?item.tooltip:item.name);
      id=item.id; info=item.comment;
      icon=FieldIcon.getIcon(item.icon);
   } // end ItemNode

   /**
    * Map items are leaves, so no child is ever created through append.
    */
   public BaseNode create(long id) {
      return null;
   } // end create

   //-------------------------------------------------------------

   /**
    * Rechtsklick mit Operationen für das aktive Element.
    */
   public void getPopup(Wizard wiz,JPopupMenu m) {
      // Entries only for items with an id above 0.
      if (id>0) {
         m.add(new MenuAction("Kartenobjekt bearbeiten") {
            public void act() {
               wiz.edit(MapComposer.tblMapItem.getAccessView().gotoID(ItemNode.this.id),Editor.Action.EDIT);
            } // end act
         }.getItem());
         m.add(new JSeparator());
         m.add(new MenuAction("Kartenobjekt abschalten") {
            public void act() {
               MapItem item=MapComposer.tblMapItem.getAccessView().gotoID(ItemNode.this.id);
               // The flag is cleared on the record before the mask opens, so the mask already
               // shows the item as unusable.
               item.usable=false;
               wiz.edit(item,Editor.Action.EDIT);
            } // end act
         }.getItem());
      } // end if
   } // end getPopup

   //-------------------------------------------------------------
} // end class ItemNode
