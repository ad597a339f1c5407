/*
 * Tree node for a conversion. The action constructor labels it with the conversion's text and
 * stores the conversion id in the inherited id field. The popup offers edit and delete entries
 * against the conversion table only when id is above zero, so nodes built from a name alone get an
 * empty menu.
 */
package nop.osmc.wizard.nodes;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.osmc.MapComposer;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.wizard.Wizard;

/**
   Node of polygon conversion actions.
 **/
public class ActionNode extends RuleNode {

  private static ImageIcon actionIcon = new ImageIcon("convert_action.png");

  private static ImageIcon autoIcon = new ImageIcon("convert_icon.png");

  public ActionNode(ConvertAction action)
  {
    super(action.conversion.get());
    id = action.conversion.getID();
    icon = actionIcon;
  }

  public ActionNode(String name)
  {
    super(name);
  }

  public ActionNode()
  {
    // Fixed label with the automatic icon; id stays zero, so this node adds no popup entries.
    super("Flächenicon setzen");
    icon = autoIcon;
  }

  @Override
  public void getPopup(final Wizard wiz, JPopupMenu m)
  {
    if (id > 0) {
      m.add(new MenuAction("Ersetzungsregel bearbeiten") {
        @Override
        public void act()
        {
          wiz.edit(MapComposer.tblConversion.getAccessView().gotoID(id), Editor.Action.EDIT);
        }
      }.getItem());
      m.add(new JSeparator());
      m.add(new MenuAction("Ersetzungsregel löschen") {
        @Override
        public void act()
        {
          wiz.edit(MapComposer.tblConversion.getAccessView().gotoID(id), Editor.Action.DELETE);
        }
      }.getItem());
    }
  }
}
