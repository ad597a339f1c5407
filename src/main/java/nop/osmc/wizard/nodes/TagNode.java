/*
 * Tree node for one tag key, whose children are topology nodes named by TopoClass.getType.
 * Statistics and render rules create the topology child they need, while conversions are only
 * attached to existing "node" and "way" children. A matching tag filter stores its id and may mark
 * the tag UNUSED with an ignore icon. consolidate then picks a default icon and sorts the
 * children, and getPopup offers lookups, copying and filter editing.
 */
package nop.osmc.wizard.nodes;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import nop.Exec;
import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.lister.Lister;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TagFilter;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.wizard.Statistic;
import nop.osmc.wizard.Wizard;

/**
   Tag node.
 **/
public class TagNode
extends BaseNode<TopoNode>
{
  private static ImageIcon pushIcon = new ImageIcon("push_through.png");
  private static ImageIcon ignoreIcon = new ImageIcon("rule_ignore.png");

  protected long exceptionID;

  public TagNode(String tag)
  {
    super(tag);
  }

  public void add(Statistic stat)
  {
    // The topology id is mapped to a name, so all statistics of one topology share a single child.
    TopoNode node = append(TopoClass.getType(stat.topo.getID()));
    node.add(stat);
  }

  @Override
  public TopoNode create(String name)
  {
    return new TopoNode(name);
  }

  public void add(MapRule rule, HashMap<Long, BaseNode> lookup)
  {
    TopoNode node = append(TopoClass.getType(rule.topo.getID()));
    node.add(rule, lookup);
  }

  public void add(ConvertAction act)
  {
    Conversion conv = (Conversion) act.conversion.getRecord();
    // A conversion for both nodes and ways is attached to both children; when a child is missing,
    // that side is skipped.
    if (conv.forNode) {
      TopoNode node = find("node");
      if (node != null)
        node.add(act);
    }
    if (conv.forWay) {
      TopoNode node = find("way");
      if (node != null)
        node.add(act);
    }
  }

  /**
   * Only the last filter applied is kept. An ignore filter takes precedence over keep, and a
   * filter with neither flag only records its id.
   */
  public void markException(TagFilter filter)
  {
    exceptionID = filter.id;
    if (filter.ignore) {
      icon = ignoreIcon;
      mode = UNUSED;
    }
    else if (filter.keep) {
      icon = pushIcon;
    }
  }

  public void add(ConvertRule match)
  {
    Conversion conv = (Conversion) match.conversion.getRecord();
    if (conv.forNode) {
      TopoNode node = find("node");
      if (node != null)
        node.add(match);
    }
    if (conv.forWay) {
      TopoNode node = find("way");
      if (node != null)
        node.add(match);
    }
  }

  @Override
  public void consolidate(int mode)
  {
    super.consolidate(mode);

    // An icon already set by a filter is kept; otherwise the icon shows whether any child stayed
    // NORMAL.
    if (icon == null) {
      if (this.mode == NORMAL)
        icon = BaseNode.multiIcon;
      else
        icon = BaseNode.emptyIcon;
    }

    switch (mode) {
      case Wizard.MODE_USE:
        sortByCount();
        break;

      case Wizard.MODE_ALPHA:
      case Wizard.MODE_RENDER:
        sortByName();
        break;

      default:
        break;
    }
  }

  /**
     Fill context menu.
   **/
  @Override
  public void getPopup(final Wizard wiz, JPopupMenu m)
  {
    m.add(new MenuAction("Tag nachschlagen") {
      @Override
      public void act()
      {
        String url = "http://wiki.openstreetmap.org/wiki/Special:Search?search=key%3A" + value + "&go=Seite";
        Exec.openURL(url);
      }
    }.getItem());

    m.add(new MenuAction("Verwendung bei TagInfo nachschlagen") {
      @Override
      public void act()
      {
        String url = "http://taginfo.openstreetmap.org/keys/" + value + "#values";
        Exec.openURL(url);
      }
    }.getItem());

    m.add(new MenuAction("Renderregeln zu " + value + " anzeigen") {
      @Override
      public void act()
      {
        Lister list = MapComposer.tblMapRule.getLister();
        list.getView().setFilter("tag", value);
        list.setVisible(true);
      }
    }.getItem());

    m.add(new JSeparator());

    m.add(new MenuAction("Wert kopieren") {
      @Override
      public void act()
      {
        wiz.sendToClipboard(value);
      }
    }.getItem());

    m.add(new JSeparator());

    // A tag with a filter offers editing or deleting that filter; otherwise new filters are
    // offered, and hiding is offered only when the tag is UNUSED.
    if (exceptionID > 0) {
      m.add(new MenuAction("Generellen Filter bearbeiten") {
        @Override
        public void act()
        {
          wiz.edit(MapComposer.tblTagFilter.getAccessView().gotoID(exceptionID), Editor.Action.EDIT);
        }
      }.getItem());
      m.add(new JSeparator());
      m.add(new MenuAction("Generellen Filter löschen") {
        @Override
        public void act()
        {
          wiz.edit(MapComposer.tblTagFilter.getAccessView().gotoID(exceptionID), Editor.Action.DELETE);
        }
      }.getItem());
    }
    else {
      if (mode == UNUSED) {
        m.add(new MenuAction("Tag dauerhaft ausblenden") {
          @Override
          public void act()
          {
            // The new record is filled with the tag name and handed to the wizard's editor in
            // create mode.
            TagFilter filter = MapComposer.tf.create();
            filter.name = value;
            filter.ignore = true;
            wiz.edit(filter, Editor.Action.CREATE);
          }
        }.getItem());
      }

      m.add(new MenuAction("Einzelwerte in Statistik zusammenfassen") {
        @Override
        public void act()
        {
          TagFilter filter = MapComposer.tf.create();
          filter.name = value;
          filter.compound = true;
          wiz.edit(filter, Editor.Action.CREATE);
        }
      }.getItem());
    }
  }

  public void mark(int topo, String value)
  {
    // topo is turned into a child name by the same mapping used when the children were created, so
    // a mark reaches only topologies that already have a child.
    TopoNode node = find(TopoClass.getType(topo));
    if (node != null)
      node.mark(value);
  }

  @Override
  public String toString()
  {
    return ("Tag " + value);
  }
}
