/*
 * Writes a JOSM map-paint style as XML into an osmc_style folder under the JOSM application data
 * directory, then registers that file in JOSM's preferences. start must run first: it sets up the
 * folder, opens the XML writer and opens a second text file, template.xml, for feature entries.
 * generateRenderRule then emits, per rule, a rule element holding its tag conditions and an icon,
 * area or line element. end closes both outputs and rewrites the preferences. Icon, area and line
 * elements each take the next value of a falling priority counter, so earlier rules rank higher.
 */
package nop.osmc.generator.simple;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.NDSC;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldIcon;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.generator.FileTemplate;
import nop.osmc.generator.garmin.XPMBitmap;
import nop.osmc.generator.mapnik.ColorChanger;

public class JosmMapper extends RuleMapper
{
   /**
    * Raw stream under the XML writer; end also copies the optional manual include straight into
    * it.
    */
   private OutputStream   out;

   private XMLStreamWriter writer;

   /**
    * Priority counter shared by all icon, area and line elements; reset to 100000 in start and
    * only ever decremented.
    */
   private int            prio;

   /**
    * Text output for template.xml in the configured potlatchPath folder; only polygon rules write
    * to it.
    */
   private PrintWriter    pl;

   @Override
   protected boolean start () throws Exception
   {
      // init fails when APPDATA is unset or holds no JOSM folder, and then nothing is opened.
      if (!init ())
         return false;

      out = new BufferedOutputStream (new FileOutputStream (style), 10000);
      XMLOutputFactory factory = XMLOutputFactory.newInstance ();
      writer = factory.createXMLStreamWriter (out, "UTF-8");
      writer.writeStartDocument ("UTF-8", "1.0");
      writer.writeStartElement ("rules");
      writer.writeAttribute ("author", "OSM Composer");
      writer.writeCharacters ("\n");
      prio = 100000;

      pl = new PrintWriter (new OutputStreamWriter (new
        FileOutputStream (new File (NDSC.config.get ("potlatchPath"), "template.xml")), "UTF-8"));

      return true;
   }

   @Override
   protected boolean end () throws Exception
   {
      // Flushing the XML writer first keeps its buffered output ahead of the raw include text that
      // goes to the same stream.
      writer.flush ();
      String includeName = NDSC.config.get("josmManual");
      if (includeName != null)
         FileTemplate.copyTemplate (includeName, new PrintWriter(out, true));
      
      // writeEndDocument closes the still-open rules element, so the included text ends up inside
      // it.
      writer.writeEndDocument ();
      writer.flush ();
      writer.close ();
      out.close ();
      pl.close ();
      // Preferences are changed only after the style file is complete and closed.
      install ();

      return true;
   }

   @Override
   protected void generateRenderRule (HashMap <String, String> combo,
        HashMap <String, String []> multi, MapRule rule, int lvl) throws Exception
   {
      // A rule with no tag conditions produces nothing; neither does an item without customization
      // (below).
      if (rule == null || combo.isEmpty ())
         return;

      MapItem render = rule.garmin.getRecord ();
      if (render == null)
      {
         Log.error ("invalid map item for " + rule);
         return;
      }
      if (render.customize.isEmpty ())
         return;

      String multiTag = null;
      // A single null entry makes the loop run once, adding no extra condition, when there is no
      // regex tag.
      String[] values = new String [1];
      if (multi != null && !multi.isEmpty ())
      {
         // The one regex tag is expanded into one rule per value: multi {highway: [primary,
         // secondary]} with combo {oneway: yes} gives two rule elements, each with a highway
         // condition and an oneway condition.
         if (multi.size () > 1)
         {
            System.out.println ("conditions with multiple regexes cannot be transposed");
            return;
         }
         multiTag = (String) multi.keySet ().toArray ()[0];
         values = multi.get (multiTag);
      }

      for (int i = 0; i < values.length; i++)
      {
         startRule ();

         if (values [i] != null)
            condition (multiTag, values [i]);
         for (Map.Entry <String, String> entry : combo.entrySet ())
            condition (entry.getKey (), entry.getValue ());

         // Topology IDs other than these three leave the rule with conditions only.
         switch ((int)rule.topo.getID ())
         {
            case TopoClass.POINT : // point
               pointRule (rule, render);
               break;

            case TopoClass.POLYGON : // polygon
               polyRule (render);
               // Completes the feature entry that polyRule opened in template.xml, adding the same
               // tags as the conditions, then closes it.
               if (values [i] != null)
                  pl_condition (multiTag, values [i]);
               for (Map.Entry <String, String> entry : combo.entrySet ())
                  pl_condition (entry.getKey (), entry.getValue ());
               pl.println ("    <inputSet ref=\"simpleName\"/>");
               pl.println ("</feature>");
               break;

            case TopoClass.LINE : // line
               lineRule (render, lvl);
               break;
         }
         
         endElement ();
      }
   }

   private void pointRule (MapRule rule, MapItem render) throws XMLStreamException
   {
      startElement ("icon");

      ImageIcon icon = getIcon (render.icon);
      if (icon != null)
      {
         File src = new File (icon.getDescription ());
         File dst = new File (dir, src.getName ());
         // The icon is copied only when missing or older than the source, so repeated runs skip
         // unchanged files.
         if (!dst.exists () || src.lastModified () > dst.lastModified ())
            NopUtil.copyFile (src, dst);

         // The path is relative to the JOSM folder, e.g. "osmc_style/shop.png".
         writer.writeAttribute ("src", dir.getName () + "/" + dst.getName ());
      }

      Layer layer = rule.layer.getRecord ();
      // A missing layer counts as no text, giving annotate="false".
      if (layer != null && layer.textSize > 0)
         writer.writeAttribute ("annotate", "true");
      else
         writer.writeAttribute ("annotate", "false");

      endElement ();
   }

   private void startElement (String type) throws XMLStreamException
   {
      writer.writeStartElement (type);
      // Post-decrement: the first element gets 100000, the next 99999.
      writer.writeAttribute ("priority", Integer.toString (prio--));
   }

   private void polyRule (MapItem render) throws XMLStreamException
   {
      startElement ("area");
      
      pl.print ("<feature name=\"");
      pl.print (render.tooltip);
      pl.println ("\">\n    <category>natural</category>");
                  
      // Customization 1 takes the colour from the item's front colour; otherwise it comes from the
      // icon bitmap's main area colour. If the icon fails to load, the area has no colour and the
      // feature has no icon line.
      if (render.customize.equals (1))
      {
         writer.writeAttribute ("colour", "#" + FieldColor.getColorValue (
           ColorChanger.adjust (render.frontColor, 0.3f, -0.2f)));
         
         pl.print ("    <icon image=\"features/todo_");
         pl.print (render.tooltip);
         pl.println ("\">\n      ${name}\n    </icon>");
      }
      else
      {
         ImageIcon icon = getIcon (render.icon);
         if (icon != null)
         {
            XPMBitmap bitmap = new XPMBitmap (icon);

            XPMBitmap.ColorInfo info = bitmap.getAreaColorInfo ();
            writer.writeAttribute ("colour", "#" + FieldColor.getColorValue (
              ColorChanger.adjust (new Color (info.mainColor), 0.2f, -0.2f)));
            
            pl.print ("    <icon image=\"features/");
            pl.print (new File(icon.getDescription ()).getName());
            pl.println ("\">\n      ${name}\n    </icon>");
         }
      }
      
      pl.println ("    <area />");
      endElement ();
   }

   private void lineRule (MapItem render, int mod) throws XMLStreamException
   {
      // The sign of lvl picks the element: 0 gives line, positive gives linemod over, negative
      // gives linemod under.
      if (mod == 0)
         startElement ("line");
      else
      {
         startElement ("linemod");
         if (mod > 0)
            writer.writeAttribute ("mode", "over");
         else
            writer.writeAttribute ("mode", "under");
      }

      if (render.customize.equals (1))
      {
         // Example: borderWidth 2 and lineWidth 4 give width 10. With a border, the colour comes
         // from ColorChanger.merge of both colours weighted by their widths.
         long width = render.borderWidth * 3 + render.lineWidth;
         writer.writeAttribute ("width", Long.toString (width));
         if (render.borderWidth > 0)
            writer.writeAttribute ("colour", "#" + FieldColor.getColorValue (
              ColorChanger.merge (render.frontColor, (int) render.lineWidth,
              render.backColor, (int) render.borderWidth)));
         else
            writer.writeAttribute ("colour", "#" + FieldColor.getColorValue (
              render.frontColor));
      }
      else
      {
         ImageIcon icon = getIcon (render.icon);
         if (icon != null)
         {
            XPMBitmap bitmap = new XPMBitmap (icon);
            // The icon's height becomes the width. Main and back pixel counts of 3 and 2 give
            // dashed="3,2".
            writer.writeAttribute ("width", Integer.toString (bitmap.getHeight ()));

            XPMBitmap.ColorInfo info = bitmap.getLineColorInfo ();
            writer.writeAttribute ("colour", "#" + FieldColor.getColorValue (info.mainColor));
            if (info.backPixels > 0)
               writer.writeAttribute ("dashed", Long.toString (info.mainPixels) + "," +
                 Long.toString (info.backPixels));
         }
      }
      endElement ();
   }

   private void startRule () throws XMLStreamException
   {
      writer.writeStartElement ("rule");
      writer.writeCharacters ("\n");
   }

   private void condition (String tag, String value) throws XMLStreamException
   {
      writer.writeStartElement ("condition");
      writer.writeAttribute ("k", tag);
      // An empty value writes only k, matching on the key alone. Any value that occurs inside "yes
      // no", such as "yes" or "no", goes into b instead of v.
      if (value.length () > 0) {
         if ("yes no".indexOf (value) >= 0)
            writer.writeAttribute ("b", value);
         else
            writer.writeAttribute ("v", value);
      }
      
      endElement ();
   }
   
   private void pl_condition (String tag, String value) throws XMLStreamException
   {
      pl.print ("\t<tag k=\"");
      pl.print (tag);
      pl.print ("\" v=\"");
      pl.print (value);
      pl.println ("\"/>");
   }

   private void endElement () throws XMLStreamException
   {
      writer.writeEndElement ();
      // The newline after each closing tag keeps the output one element per line.
      writer.writeCharacters ("\n");
   }

   private boolean init ()
   {
      String dirName = System.getenv ("APPDATA");
      if (dirName == null) {
         Log.error ("Cannot detect application data path");
         return false;
      }
      // Sets dir and style, which start and pointRule rely on; the JOSM folder must already exist,
      // but osmc_style is created when absent.
      dir = new File (dirName, "JOSM");
      if (!dir.exists ()) {
        Log.error ("JOSM directory does not exist: " + dirName);
        return false;
      }
      dir = new File (dir, "osmc_style");
      if (!dir.exists ())
         dir.mkdir();

      style = new File (dir, "osmc_style.xml");

      return true;
   }

   private void install () throws IOException
   {
      File josmDir = new File (System.getenv ("APPDATA"), "JOSM");
      File prefs = new File (josmDir, "preferences");
      File tmp = new File (josmDir, "pref_tmp");

      // Copies preferences line by line into pref_tmp; the original is replaced only after the
      // copy is written.
      BufferedReader in = new BufferedReader (new FileReader (prefs));
      PrintWriter out = new PrintWriter (tmp);

      String line;
      boolean installed = false;
      while (null != (line = in.readLine ()))
      {
        // A style-sources line that already names osmc_style.xml is kept. Any other style-sources
        // line is replaced by one pointing at this style.
        if (line.startsWith ("mappaint.style.sources") && line.indexOf("osmc_style.xml") >= 0)
           installed = true;
        if (line.startsWith ("mappaint.style.sources") && line.indexOf("osmc_style.xml") < 0)
        {
           out.println ("mappaint.style.sources=" + style.getPath ());
           installed = true;
           continue;
        }
        out.println (line);
      }

      in.close ();
      // With no style-sources line at all, one is appended.
      if (!installed)
         out.println ("mappaint.style.sources=" + style.getPath ());

      out.close ();

      prefs.delete ();
      tmp.renameTo (prefs);
   }
   

   private ImageIcon getIcon (String iconName)
   {
      ImageIcon icon = FieldIcon.getIcon (iconName);
      // A "_web.png" file next to the icon is used in preference to it when present.
      File alternative = new File (icon.getDescription ().replace(".png", "_web.png"));
      if (alternative.exists ())
         icon = new ImageIcon (alternative.getPath ());
      
      // ImageIcon reports width -1 when its image could not be loaded, so this catches missing or
      // unreadable files.
      if (icon.getIconWidth () <= 0) {
         Log.error ("Missing or damaged Icon " + iconName);
         return null;         
      }
      
      return icon;
   }
}
