package nop.osmc.wizard.items;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

import nop.gui.RowLayout;
import nop.osmc.wizard.Wizard;

/**
 * Basisklasse für einen Baum von Knoten.
 * Die Klasse gibt ein Feldpaar in einem JPanel-Rahmen
 * zurück, welches der TreeCellRenderer zur Darstellung
 * im JTree verwendet.
 */
public abstract class BaseNode<T extends BaseNode> implements TreeNode {

   //-------------------------------------------------------------
   // Klassenbestandteile, initialisiert für Renderer

   /**
    * Anzeige des {@link #value} und der Zusatzinformation
    * auf der Anzeigefläche des Renderers.
    */
   private static JLabel renderName=new JLabel(), renderInfo=new JLabel();

   /**
    * Renderer components are static and shared by all nodes; getRender overwrites them on each
    * call, so a returned component is valid only until the next node is rendered.
    */
   private static JPanel render=new JPanel(new RowLayout());

   static {
      renderName.setOpaque(false); renderInfo.setOpaque(false);
      render.add(renderName);      render.add(renderInfo);
   } // end static

   private static Font normalFont, boldFont;

   static {
      // The bold font is derived from the label's default font, so both fonts have the same family
      // and size.
      normalFont=renderName.getFont(); boldFont=normalFont.deriveFont(Font.BOLD);
   } // end static


   //-------------------------------------------------------------
   // Variable Elemente

   /**
    * Der übergeordnete Knoten.
    * Hauptanwendung: navigieren und Neubewerten der Zahl.
    */
   protected BaseNode parent;

   /**
    * Angezeigter Name des Knotens.
    */
   protected String value;

    /**
    * Im Text beschreibende Informationen,
    * für die Anzeige in grauer Farbe anfügen.
    */
   protected String info;

   /**
    * Bezug zur Datenbank (ID).
    */
   protected long id;

   /**
    * Untergeordnete Knoten.
    */
   protected ArrayList<T> children;

   /**
    * Wie häufig kommt das Element vor?
    * <p>
    * Diese Anzahl signalisiert, dass es bei der Anzeige tatsächliche
    * Verwendung gab und nicht nur ein Konstrukt zum Sortieren.
    */
   protected long count;

   /**
    * Symbol vor dem Namen.
    */
   protected ImageIcon icon;

   //-------------------------------------------------------------

   public BaseNode(String name) {
      value=name;
      children=new ArrayList<T>();
   } // end BaseNode

   //-------------------------------------------------------------

   /**
    * Einen Knoten suchen mit der angegebenen Eigenschaft,
    * sonst bei Bedarf neu anlegen und einsetzen.
    */
   public T append(long id) {
      // One child per id: an existing child is returned, and a new one is created only when the
      // linear search misses.
      T node=find(id);
      if (node==null) {
         node=create(id);
         add(node);
      } // end if
      return node;
   } // end append

   /**
    * Subclasses that fill their children by other means return null here, so append must not be
    * called on them.
    */
   public abstract T create(long id);

   //-------------------------------------------------------------

   /**
    * Untergeordnete Knoten
    *
    * @return
    *    null: der Knoten existiert noch nicht
    */
   public T find(long search) {
      // Linear search; the first child with the id wins.
      for (int i=0, size=children.size() ; i<size ; i++) {
         if (children.get(i).id==search)
            return children.get(i);
      } // end for
      return null;
   } // end find

   //-------------------------------------------------------------

   /**
    * Hinzufügen eines abhängigen Elementes
    */
   public void add(T nextNode) {
      // The parent link is set here so that addCount can pass counts upwards and getParent works
      // for the JTree.
      nextNode.parent=this;
      children.add(nextNode);
   } // end add

   //-------------------------------------------------------------

   public TreeNode getChildAt(int childIndex) {
      return children.get(childIndex);
   } // end getChildAt

   public int getChildCount() {
      return children.size();
   } // end getChildCount

   public TreeNode getParent() {
      return parent;
   } // end getParent

   public int getIndex(TreeNode node) {
      return children.indexOf(node);
   } // end getIndex

   public boolean getAllowsChildren() {
      // Always true; whether a node is shown as a leaf depends only on isLeaf.
      return true; // Blätter im Baum haben trotzdem keine Kinder
   } // end getAllowsChildren

   public boolean isLeaf() {
      return children.isEmpty();
   } // end isLeaf

   public Enumeration children() {
      return Collections.enumeration(children);
   } // end children

   //-------------------------------------------------------------

   /**
    * Die Zahl der Verwendung korrigieren und an den übergeordneten Knoten weitergeben.
    */
   public void addCount(long cnt) {
      // The amount is added to every ancestor up to the root, e.g. 2 on a leaf raises its group
      // and the root by 2 each. A direct count++ changes only the node itself.
      count+=cnt;
      if (parent!=null)
         parent.addCount(cnt);
   } // end addCount

   //-------------------------------------------------------------

   public String getValue() {
      return value;
   } // end getValue

   //-------------------------------------------------------------

   /**
    * Darstellungsobjekt zurückgeben,
    * wird für die Nutzung als Tree-Cell-Renderer gebraucht.
    */
   public Component getRender() {
      renderName.setText(value);
      StringBuilder txt=new StringBuilder();
      if (info!=null) {
         txt.append(info);
      } // end if
      // The number shows only above 1 and never on the root, e.g. count 3 gives "  (3)".
      if (count>1 && parent!=null) {
         txt.append("  ("); txt.append(count); txt.append(")");
      } // end if
      renderInfo.setText(txt.toString());
      renderName.setIcon(icon);
      // A count above zero means real usage and is drawn bold and black; zero is drawn in normal
      // font and grey.
      if (count>0) {
         renderName.setFont(boldFont);
         renderName.setForeground(Color.BLACK);
         renderInfo.setForeground(Color.BLACK);
      } else {
         renderName.setFont(normalFont);
         renderName.setForeground(Color.DARK_GRAY);
         renderInfo.setForeground(Color.GRAY);
      } // end if
      // The info label takes the height of the name label.
      renderInfo.setSize(renderInfo.getWidth(),renderName.getHeight());
      return render;
   } // end getRender

   //-------------------------------------------------------------

   /**
    * Aufbau des Rechtsklick-Menüs für diesen Knoten.
    */
   public void getPopup(Wizard wiz,JPopupMenu m) {}

   //-------------------------------------------------------------
} // end class BaseNode
