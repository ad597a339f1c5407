/*
 * Writes Kosmos rendering rules as wiki table markup, built from the composer's layers and active
 * map rules. First it exports the rule images through the inherited export. generateStyle writes
 * an options table and then one table per qualifying layer, filled by generateLine from that
 * layer's active rules. Each row combines a selector from the rule's tag and value, a point,
 * polygon or line template chosen by topology, and an optional text template driven by layer
 * settings. MinZoom and text zoom keys subtract 9 from the rule zoom; IconServer is started once
 * the page is written.
 */
package nop.osmc.generator.simple;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import nop.ndsc.View;
import nop.ndsc.table.FieldColor;
import nop.osmc.MapComposer;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Profile;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerType;

public class KosmosMapper extends IgorMapper
{
   /**
    * Indexed by the item's topology ID, so IDs 0, 1 and 2 map in this order to node, area and way.
    */
   private static final String[] TYPES = 
   { "{{IconNode}}",
     "{{IconArea}}",
     "{{IconWay}}"
   };

   /**
    * Shared by all print methods and opened in generateStyle.
    */
   private PrintWriter out;

   public boolean generate (MapComposer cmp, ArrayList <String> images, Profile profile)
   {
      if (!init (profile))
         return false;

      // The style is written only if image export succeeds, and IconServer starts only if both
      // succeed.
      boolean ok = exportImages (cmp, images, null, profile);
      if (ok)
      {
         cmp.setText ("Renderregeln für Kosmos werden erstellt");
         ok = generateStyle (new File (targetDir, "osmc_style"));
      }
      
      if (ok)
         IconServer.start ();

      return ok;
   }

   public boolean generateStyle (File file)
   {
      try
      {
         out = new PrintWriter (new FileWriter (file));

         out.println ("== Options ==");
         out.println ("{| class=\"wikitable\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"100%\"");
         out.println ("! Option");
         out.println ("! Value");
         out.println ("! Comment ");
         out.println ("|-");      
         out.println ("| LandBackgroundColor || #ffffff");
         out.println ("|-");      
         out.println ("| SeaColor || #B5D6F1");
         out.println ("|}");

         int cnt = 0;
         View <Layer> layers = MapComposer.la;
         Layer layer = layers.goTop();
         // The post-increment check stops after 99 layers. Layer types above LINE and below MARK1
         // are skipped.
         while (!layers.eof() && cnt++ < 99)
         {
            if (layer.type.getID() <= LayerType.LINE ||
                  layer.type.getID() >= LayerType.MARK1)
               generateLayer (layer);
            
            layer = layers.skip ();
         }
         
         out.close ();
         
         return true;
      }
      catch (Exception e)
      {
         e.printStackTrace ();
         return false;
      }
   }

   private void generateLayer (Layer layer)
   {
      View <MapRule> rules = MapComposer.mr;
      
      // Filter updates are paused while the filter is rebuilt, so the shared rule view recomputes
      // once, with only this layer's active rules. The filter stays set afterwards.
      rules.setIndex (MapRule.SORT_ORDER);
      rules.enableFilterUpdate (false);
      rules.clearFilter ();
      rules.addFilter ("layer", layer.id);
      rules.addFilter ("active", true);
      rules.enableFilterUpdate (true);
      
      printTableHeader (layer.name);
      
      MapRule rule = MapComposer.mr.goTop ();
      while (!MapComposer.mr.eof ())
      {
         MapItem item = rule.garmin.getRecord ();

         // A row is written when the item or the layer is customized. With only the layer
         // customized, the row carries just the text template.
         if (item != null && item.usable &&
           (!item.customize.isEmpty () || !layer.customize.isEmpty ()))
            generateLine (layer, rule, item);
         
         rule = MapComposer.mr.skip ();
      }

      printTableFooter ();
   }

   private void generateLine (Layer layer, MapRule rule, MapItem item)
   {
      out.print ("|-\n| ");
      out.print (item.toString ());
      out.print ("_");
      out.print (rule.id);
      out.print (" ||");
      // A topology ID outside 0 to 2 throws here.
      out.print (TYPES [(int)item.topo.getID ()]);
      out.print ("|| {{tag|");      
      out.print (rule.tag);
      out.print ("|");
      out.print (rule.getSizedValue ());
      out.print ("}} ||");

      if (!item.customize.isEmpty ())
      {
         switch ((int)item.topo.getID ())
         {
            case TopoClass.POINT : // point
               printPointRule (rule, item);
               break;
               
            case TopoClass.POLYGON: // polygon
               printPolygonRule (rule, item);
               break;
               
            case TopoClass.LINE : // line
               printLineRule (layer, rule, item); 
               break;
         }
      }
      
      // route_text rules get text even on an uncustomized layer, with fixed size 7 and the item's
      // front colour.
      boolean shieldText = rule.tag.equals ("route_text");
      if (!layer.customize.isEmpty () || shieldText)
      {
         out.print (" Text( TagToUse=name, FontName=DejaVu Sans Bold, ");

         printZoom (rule, (int)layer.zoomOffset);
        out.print ("FontSize=");

        // Example: rule zoom 20 with offset 0 gives FontSize key 11; zoom 25 would give 16, capped
        // to 15.
        long textZoom = rule.zoom - 9 + layer.zoomOffset;
        if (textZoom > 15)
           textZoom = 15;
        
        out.print (textZoom);
        out.print (":");
        if (shieldText)
        {
           out.print (7);
           out.print (", Color=#");
           out.print (FieldColor.getColorValue (item.frontColor));
        }
        else
        {
           out.print (layer.textSize);
           // Below zoom 15, a second size is added for zoom 15. Example: textSize 10, zoomFactor
           // 1, rule zoom 20, offset 0 gives "11:10;15:14".
           if (textZoom < 15 && layer.zoomFactor > 0)
           {
              out.print (";15:");
              out.print (layer.textSize + 
                layer.zoomFactor * (24 - rule.zoom - layer.zoomOffset));
           }

           out.print (", Color=#");
           out.print (FieldColor.getColorValue (layer.textColor));
              
           if (layer.haloSize > 0)
           {
              out.print (", OutlineWidth=");
              // The outline is a percentage of the text size: halo 2 with size 10 gives 20%.
              out.print (100 * layer.haloSize / layer.textSize);
              out.print ("%");
              out.print (", OutlineColor=#");
              out.print (FieldColor.getColorValue (layer.haloColor));
           }
           
           if (item.topo.equals (TopoClass.POLYGON))
              out.print (", TextMode=AreaCenter");
              
           // A label above the feature takes precedence over the icon offset.
           if (layer.above)
              out.print (", TextLineOffset=100%");
           else if (item.customize.equals (Customization.ICON))
              out.print (", TextLineOffset=-100%");
        }
        
        out.print (" )");
     }
      
      out.println ("||");
   }

   private void printLineRule (Layer layer, MapRule rule, MapItem item)
   {
      out.print (" Polyline( ");
      printZoom (rule, 0);
      
      // Width is keyed by the unshifted rule zoom. Example: lineWidth 3 with borderWidth 1 gives
      // width 4 and BorderWidth 25%.
      if (item.customize.getID () == 1)
      {
         out.print ("Width=");
         out.print (rule.zoom);
         out.print (":");
         out.print (item.lineWidth + 1);
         if (layer.curved)
            out.print (", Curved=yes");
         
         out.print (", Color=#");
         out.print (FieldColor.getColorValue (item.frontColor));

         if (item.borderWidth > 0)
         {
            out.print (", BorderWidth=");
            out.print (100 * item.borderWidth / (item.lineWidth + 1));
            out.print ("%");
            out.print (", BorderColor=#");
            out.print (FieldColor.getColorValue (item.backColor));
         }
      }
      else
      {
         IconDescription icon = IconDescription.load (item.icon);
         if (icon != null)
         {
            out.print ("Width=");
            out.print (rule.zoom);
            out.print (":");
            out.print (icon.getHeight () + 1);
            out.print (", Color=#");
            out.print (icon.getLineColor ());
            
            // Dash type -1 becomes dotted, 0 or 1 becomes dashed, and any other value gives a
            // solid line.
            switch (icon.getDashType())
            {
               case -1:
                  out.print (", DashStyle=Dot");
                  break;
                  
               case 0:
               case 1:
                  out.print (", DashStyle=Dash");
                  break;
            }            
         }
      }
      
      out.print (" )");
   }
 
   private void printPointRule (MapRule rule, MapItem item)
   {
      // Only icon customization writes a point template; other point items leave the cell empty.
      if (item.customize.getID () == Customization.ICON)
      {
         out.print (" Icon( ");
         printZoom (rule, 1);

         IconDescription icon = IconDescription.load (item.icon);
         if (icon != null)
         {
            // The URL carries just the icon's file name, on port 8100 of the local host.
            out.print ("IconUrl=http://localhost:8100/");
            out.print (new File(icon.getPath()).getName());
            out.print (", Width=");
            out.print (rule.zoom);
            out.print (":");
            out.print (icon.getWidth ());
         }
         out.print (" )");
      }
   }

   private void printPolygonRule (MapRule rule, MapItem item)
   {
      out.print (" Polygon( ");
      printZoom (rule, 0);
      // Customization 1 uses the flat front colour; otherwise the icon's average colour is used.
      // If the icon is missing, no colour is written.
      if (item.customize.getID () == 1)
      {
         out.print ("Color=#");
         out.print (FieldColor.getColorValue (item.frontColor));
      }
      else
      {
         IconDescription icon = IconDescription.load (item.icon);
         if (icon != null)
         {
            out.print ("Color=#");
            out.print (icon.getAverageColor ());
         }
      }
      
      out.print (" )");
   }

   private void printZoom (MapRule rule, int offset)
   {
      out.print ("MinZoom=");
      // Example: rule zoom 18 with offset 1 gives MinZoom=10.
      out.print (rule.zoom + offset - 9);
      out.print (", ");
   }

   private void printTableFooter ()
   {
      out.println ("|}");
   }

   private void printTableHeader (String name)
   {
      out.print ("== ");
      out.print (name);
      out.println(" ==");
      // The same six-column header is used for every layer table.
      out.println ("{| class=\"wikitable\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"100%\"");
      out.println ("! Rule Name");
      out.println ("! Targets");
      out.println ("! Selector");
      out.println ("! Template");
      out.println ("! Options");
      out.println ("! Comment ");      
   }
}
