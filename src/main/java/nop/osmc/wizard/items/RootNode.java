package nop.osmc.wizard.items;

import java.util.Collections;
import java.util.Comparator;

import nop.osmc.edit.MapItem;

/**
 * Wurzel des Baumes der Kartenobjekte.
 * Die Kinder sind die Gruppen nach Topo-Typ ({@link TopoNode}).
 */
public class RootNode extends BaseNode<TopoNode> {

   //-------------------------------------------------------------

   public RootNode() {
      super("Kartenobjekte");
   } // end RootNode

   //-------------------------------------------------------------

   public void add(MapItem item) {
      // One group per topo ID, created with the first item of that type.
      TopoNode topo=append(item.topo.getID());
      topo.add(item);
   } // end add

   public TopoNode create(long id) {
      return new TopoNode(id);
   } // end create

   //-------------------------------------------------------------

   public void mark(MapItem use) {
      if (use==null)
         return;
      TopoNode node=append(use.topo.getID());
      node.mark(use);
   } // end mark

   //-------------------------------------------------------------

   /**
    * Sortierung der TopoNode-Untereinträge
    */
   public void consolidate(int mode) {
      //---------- Oberebene,
      //           die Bereiche <code>children</code> absteigend einsortieren
      Collections.sort(children,
         new Comparator<TopoNode>() {
            public int compare(TopoNode o1, TopoNode o2) {
               // Descending by topo ID, e.g. IDs 0, 1, 2 are sorted 2, 1, 0.
               return (int)(o2.id-o1.id);
            } // end compare
         });
   } // end consolidate

   //-------------------------------------------------------------

   public void remove(MapItem use) {
      if (use==null)
         return;
      // Uses find, not append, so no empty group is created when removing.
      TopoNode node=find(use.topo.getID());
      node.remove(use);
   } // end remove

   //-------------------------------------------------------------

   public ItemNode locate(long id) {
      ItemNode result=null;
      //---------- Erst einmal in allen Topo-Typen nachsehen
      for (int i=0; i<children.size() && result==null; i++) {
         // Groups are searched in order, and the loop stops at the first match.
         result=children.get(i).find(id);
      } // end for
      return result;
   } // end locate

   //-------------------------------------------------------------
} // end class RootNode
