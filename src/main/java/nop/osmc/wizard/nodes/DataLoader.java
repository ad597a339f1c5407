/*
 * Background job that fills a RootNode from the statistic, render-rule, conversion and tag-filter
 * tables while a six-step progress dialog advances. It then hands the dialog back to the panel on
 * the Swing event thread. Statistics go in first, because some later steps only find tag nodes
 * that already exist. Render rules fill a rule-id lookup that the conversion-action step uses to
 * find parent nodes, so these two steps must keep their order.
 */
package nop.osmc.wizard.nodes;

import java.util.HashMap;

import javax.swing.SwingUtilities;

import nop.Log;
import nop.gui.ProgressDialog;
import nop.ndsc.NDSC;
import nop.ndsc.view.Condition;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TagFilter;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.wizard.Statistic;

/**
   Load start data for OSM tree.
 **/
public class DataLoader
implements Runnable
{
  private WizardPanel parent;
  private RootNode root;
  private boolean showConversions;
  private boolean running;

  public DataLoader(WizardPanel wiz, RootNode root, boolean showConversions)
  {
    this.parent = wiz;
    this.root = root;
    this.showConversions = showConversions;
    this.running = true;
  }

  @Override
  public void run()
  {
    final ProgressDialog pd = new ProgressDialog(NDSC.getMain());
    // The step count matches the six increment calls below.
    pd.start("Wizard of OSM analysiert die Daten", 6);

    // create hierarchy
    pd.setText("Statistiken lesen");
    pd.increment();
    MapComposer.st.clearFilter();
    Statistic stat = MapComposer.st.goTop();
    while (!MapComposer.st.eof()) {
      root.add(stat);
      stat = MapComposer.st.skip();
    }

    // include conversion rules for full view
    loadConvertRules(showConversions);

    pd.setText("Renderregeln eintragen");
    pd.increment();
    HashMap<Long, BaseNode> lookup = new HashMap<Long, BaseNode>();
    MapComposer.mr.setFilter("active", true);
    MapRule rule = MapComposer.mr.goTop();
    while (!MapComposer.mr.eof()) {
      root.add(rule, lookup);
      rule = MapComposer.mr.skip();
    }

    pd.setText("Konvertierungsregeln eintragen");
    pd.increment();
    loadConvertActions(showConversions, lookup);

    pd.setText("Automatische Konvertierungsregeln eintragen");
    pd.increment();
    // Point rules with an automatic area icon mark their value under the topology numbered 2 of
    // their tag; the three conditions are combined on the rule view.
    MapComposer.mr.setFilter("topo", TopoClass.POINT);
    MapComposer.mr.addFilter("autoIcon", Condition.NOT_EQUAL, MapRule.AreaIcon.NONE);
    MapComposer.mr.addFilter("active", true);
    MapRule autoRule = MapComposer.mr.goTop();
    while (!MapComposer.mr.eof()) {
      root.mark(2, autoRule.tag, autoRule.value);
      autoRule = MapComposer.mr.skip();
    }

    pd.setText("Übernahmetags eintragen");
    pd.increment();
    MapComposer.tf.clearFilter();
    TagFilter filter = MapComposer.tf.goTop();
    while (!MapComposer.tf.eof()) {
      root.mark(filter);
      filter = MapComposer.tf.skip();
    }

    pd.setText("Baumstruktur aufbereiten");
    pd.increment();
    root.mark(internals);
    MapComposer.mr.clearFilter();

    // The panel update is queued onto the Swing event thread rather than run on the loader's
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run()
      {
        parent.contentsUpdated(pd);
      }
    });
  }

  /**
   * Each row pairs a space-padded list of tag keys with a label. RootNode.mark pads each tag with
   * spaces before searching, so only whole keys match; for example "name" matches the second row
   * but "nam" does not.
   */
  private static String[][] internals = {
    { " type route multipolygon ", "Relationsverarbeitung" },
    { " osmc:name name symbol ref wiki:symbol osmc:symbol network distance operator description ", "Routenerstellung" },
    { " map_background route_outline route_marker route_base route_text ", "Wandermarkierungen" },
    { " bridge tunnel access", "Wegeanordnung" },
    { " tel phone telephone fax url website wiki opening_hours amenity description ", "POI-Verzeichnisse" }
  };

  private void loadConvertRules(boolean showConv)
  {
    if (!showConv)
      return;

    MapComposer.cr.clearFilter();
    ConvertRule match = MapComposer.cr.goTop();
    while (!MapComposer.cr.eof()) {
      // A rule whose conversion record is gone is deleted; the others are added only when the
      // conversion applies to nodes or ways.
      Conversion conv = (Conversion) match.conversion.getRecord();
      if (conv == null)
        // conversion no longer exists
        match.delete();
      else if (conv.forNode || conv.forWay)
        root.add(match);
      match = MapComposer.cr.skip();
    }
  }

  /** Add data from conversion actions. */
  private void loadConvertActions(boolean showConv, HashMap<Long, BaseNode> lookup)
  {
    if (!showConv)
      return;

    MapComposer.ca.clearFilter();
    ConvertAction act = MapComposer.ca.goTop();
    while (!MapComposer.ca.eof()) {
      Conversion conv = (Conversion) act.conversion.getRecord();
      if (conv == null)
        // conversion no longer exists
        act.delete();
      else if (conv.forNode || conv.forWay) {
        // Outline and marker types hang under the node found in lookup for the action's rule id.
        // Tag add and replace actions go to the tag's topology nodes, and other types are skipped.
        int id = (int) act.action.getID();
        switch (id) {
          case ConvertAction.Type.OUTLINE:
          case ConvertAction.Type.MARKER:
          case ConvertAction.Type.AREA_MARKER:
            BaseNode parent = lookup.get(act.rule.getID());
            if (parent != null)
              parent.add(new ActionNode(act));
            else
              Log.error("missing rendering rule for conversion action");
            break;

          case ConvertAction.Type.ADD_TAG:
          case ConvertAction.Type.REPLACE_TAG:
            root.add(act);
            break;

          default:
            // ignore
            break;
        }
      }
      act = MapComposer.ca.skip();
    }
  }

  public boolean isRunning()
  {
    return running;
  }
}
