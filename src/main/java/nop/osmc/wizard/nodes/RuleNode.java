/*
 * Tree node for one render rule. Its label joins the linked map item's tooltip with the zoom and
 * any size rule, and its icon comes from that item. The rule id drives the edit and delete popup
 * entries, and without a linked item the label is a placeholder.
 */
package nop.osmc.wizard.nodes;

import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.table.FieldIcon;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.wizard.Wizard;

/**
   Node of render rule.
 **/
public class RuleNode extends BaseNode {
  protected long id;
  private boolean active;

  public RuleNode(MapRule rule)
  {
    this(buildName(rule));
    id = rule.id;
    MapItem item = (MapItem) rule.garmin.getRecord();
    if (item != null)
      icon = FieldIcon.getIcon(item.icon);
  }

  public RuleNode(String name)
  {
    super(name);
    // Rule nodes use the normal font; id stays zero, which suppresses the popup, unless the rule
    // constructor sets it.
    useBold = false;
  }

  private static String buildName(MapRule rule)
  {
    MapItem item = (MapItem) rule.garmin.getRecord();
    if (item != null) {
      // Example: tooltip "Park", zoom 3 and no size rule gives "Park [z3]".
      if (rule.sizeRule.isEmpty())
        return item.tooltip + " [z" + rule.zoom + "]";
      else
        return item.tooltip + " Größe " + rule.sizeRule.get() + " " + rule.limit + " (z" + rule.zoom + ")";
    }
    else
      return "<leer>";
  }

  @Override
  public BaseNode create(String name)
  {
    return null;
  }

  @Override
  public void getPopup(final Wizard wiz, JPopupMenu m)
  {
    if (id > 0) {
      m.add(new MenuAction("Renderregel bearbeiten") {
        @Override
        public void act()
        {
          wiz.edit(MapComposer.tblMapRule.getAccessView().gotoID(id), Editor.Action.EDIT);
        }
      }.getItem());
      m.add(new JSeparator());
      m.add(new MenuAction("Renderregel löschen") {
        @Override
        public void act()
        {
          wiz.edit(MapComposer.tblMapRule.getAccessView().gotoID(id), Editor.Action.DELETE);
        }
      }.getItem());
    }
  }
}
