/*
 * Builds a CSS stylesheet for the iD editor from map rules. start() resolves the icon folder and
 * stylesheet file from the idPath setting and numbers the layers. Each generateRenderRule call
 * turns a rule's tag conditions into selector templates that carry a placeholder, collects
 * declarations per selector prefix through the point, polygon and line helpers, and appends the
 * expanded block to output. end() writes a header and then the collected blocks. The builder line
 * is shared by condition() and the rule code and is reset before each use, so start() must run
 * before any rule and end() after the last one.
 */
package nop.osmc.generator.simple;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.NDSC;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldIcon;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.generator.garmin.XPMBitmap;

/**
 * generate a css map style for iD
 */
public class IDMapper extends RuleMapper
  {
  private OutputStream out;
  private HashMap<Long, Long> layers;
  ArrayList<String> output;
  StringBuilder line ;
  StringBuilder styleBuilder;
  HashMap<String, String> styles;
  
  private static final String PREFIX="/PREFIX/";
  private static final String PATTERN="PATTERN";
  
  @Override
  protected boolean start () throws Exception
    {
    String 
      idDir = NDSC.config.get ("idPath");
    // Point icons are copied into this folder, and end() rewrites the stylesheet file chosen on
    // the next line.
    dir = new File (idDir, "img\\icon");
    style = new File (idDir, "css\\40_rwk.css");
    
    this.layers = new HashMap<Long, Long>();
    // The filter is cleared and index 1 chosen before walking from goTop to eof; each layer id
    // maps to a running number starting at 10, so the third layer visited gets 12.
    MapComposer.la.clearFilter();
    MapComposer.la.setIndex(1);
    long count = 10;
    for (Layer layer = MapComposer.la.goTop(); 
      !MapComposer.la.eof();
      layer = MapComposer.la.skip())
      this.layers.put (layer.id, count++);
    
    // The builders and maps are created here, not where they are declared, so generateRenderRule
    // depends on start() having run.
    this.line = new StringBuilder ();
    this.styleBuilder = new StringBuilder();
    this.styles = new HashMap<String, String>();
    this.output = new ArrayList<String>();

    return true;
    }

  @Override
  protected boolean end () throws Exception
    {
    // FileOutputStream truncates any existing stylesheet, and writes go through a 10000-byte
    // buffer.
    this.out = new BufferedOutputStream (
      new FileOutputStream (style), 10000);
    PrintWriter 
      writer = new PrintWriter (out);
    
    writer.println (
      "/*\n" +
      "Hiking map style for ID\n" +
      "*/"
      );
    
    // Blocks are written newest first, so rules generated as A, B, C appear as C, B, A. Under the
    // CSS cascade, an earlier-generated rule therefore wins over a later one with the same
    // selector and specificity.
    for (int i = output.size() -1; i >= 0; i--)
      writer.println (output.get (i));
    
    writer.flush();
    writer.close();
    out.close();
    
    return true;
    }


  @Override
  protected void generateRenderRule (HashMap<String, String> tags,
        HashMap<String, String[]> conditions,
        MapRule rule, int defaultZoom) throws Exception
    {
  	// Rules without tags add nothing to output, not even an empty entry.
  	if (rule == null || tags.isEmpty())
  	  return;

  	MapItem
  	  render = rule.garmin.getRecord();
    if (render == null)
      {
      Log.error ("invalid map item for " + rule);
      return;
      }
    // Items without customization are dropped unless they are points whose typeID sorts at or
    // below "0F" as a string; "0A" is kept, while "10" or "1F" is dropped.
    if (render.customize.isEmpty() 
        && (render.topo.getID() != TopoClass.POINT || render.typeID.compareTo ("0F") > 0))
      return;
    // A single empty tag value drops the whole rule.
    for (String val : tags.values())
      if (val.length() == 0)
        return;
    
  	String 
  	  multiTag = null;
  	// A single null entry makes the loop below run once with only the plain tags when there are no
  	// conditions.
  	String 
  	  valueSet[] = new String[1];
    if (conditions != null && !conditions.isEmpty())
      {
      // Only one regex key can be spread over selectors, so rules with more keys are reported and
      // skipped.
      if (conditions.size() > 1)
        {
        System.out.println ("conditions with multiple regexes cannot be transposed");
        return;
        }
      multiTag = (String) conditions.keySet().toArray()[0];
      valueSet = conditions.get (multiTag);
      }

    ArrayList<String> tagList = new ArrayList<String>();
    // Each condition value yields one selector template in tagList. With multiTag highway, values
    // ^path$ and ^track$, and tags {foot=yes}, the templates are "/PREFIX/tag-highway-path
    // /PREFIX/tag-foot-yes " and the same with track. Tag entries follow HashMap order, and a
    // false from condition abandons the whole rule.
    for (int i = 0; i < valueSet.length; i++)
      {
      line.setLength(0);
      if (valueSet [i] != null && !condition (multiTag, valueSet [i]))
        return;

      for (Map.Entry<String, String> cond : tags.entrySet())
        if (!condition (cond.getKey(), cond.getValue()))
          return;
      
      tagList.add(line.toString());
      }
    
    // start new style list
    styles.clear();
    
    // format this map rule
  	switch ((int) rule.topo.getID())
      {
      // The switch uses the rule's own topology, not the item's. Any other value leaves styles
      // empty, and an empty string is still added to output.
      case TopoClass.POINT:
        pointRule (rule, render);
        break;

      case TopoClass.POLYGON:
        polyRule (rule, render);
        break;

      case TopoClass.LINE:
        lineRule (rule, render);
        break;
      }

    // output this rule for all tags
    line.setLength(0);
    // Each collected prefix gives one CSS block. Pattern keys are written as they are; other keys
    // replace the placeholder in every template, so "path.stroke." turns "/PREFIX/tag-highway-path
    // " into "path.stroke.tag-highway-path ". The templates are joined by a comma and a newline.
    for (Map.Entry<String, String> entry : styles.entrySet())
      {
      if (entry.getKey().startsWith (".pattern-"))
        line.append (entry.getKey());
      else
        {
        boolean first = true;
        for (String tag : tagList)
          {
          if (!first)
        	line.append (",\n");
          // replaceAll treats its arguments as a regex and a replacement string; "/PREFIX/" and
          // the keys used here hold no characters special to either, so the substitution is
          // literal.
          line.append (tag.replaceAll (PREFIX, entry.getKey()));
          first=false;
          }
        }
  	    
      line.append ("\n{\n");
      line.append (entry.getValue());
      line.append ("}\n");
      }
    
    // One output entry holds all the blocks of a rule, so they stay together when end() reverses
    // the list.
    output.add(line.toString());
    }


  /**
   * Point rules add no style declarations. For customized points, the icon is copied into the icon
   * folder only when the copy is missing or older, using the icon description as the source path.
   */
  private void pointRule (MapRule rule, MapItem render) throws XMLStreamException
    {
    line.append ("\n\t { ");
    int h = 0;
    if (!render.customize.isEmpty())
      {
      ImageIcon icon = getIcon (render.icon);
      if (icon != null)
        {
        File src = new File (icon.getDescription());
        File dst = new File (dir, src.getName());
        
        if (!dst.exists() || src.lastModified() > dst.lastModified())
          NopUtil.copyFile (src, dst);
        }
      }
    }

  /**
   * For Color(34, 139, 34) and alpha 0.2, the result is "rgba( 34, 139, 34, 0.2 )".
   */
  private String getTransparentColor (Color c, double a)
    {
    return "rgba( " + c.getRed () + ", " + c.getGreen () + ", " + c.getBlue () + ", " + a + " )";
    }
  
  /**
   * A customize value of 1 takes the item's front colour directly; otherwise the main colour from
   * the icon's area analysis is used, and no style is set if the icon fails to load. landuse and
   * natural rules also get a pattern class, so value forest gives ".pattern-color-forest", filled
   * at alpha 0.2.
   */
  private void polyRule (MapRule rule, MapItem render)
    {
    if (render.customize.equals (1))
      setPolyStyle (render.frontColor);
    else
      {
      ImageIcon ii = getIcon (render.icon);
      if (ii != null)
        {
        XPMBitmap bmp = new XPMBitmap (ii);
        XPMBitmap.ColorInfo ci = bmp.getAreaColorInfo ();
        Color c = new Color (ci.mainColor);
        setPolyStyle (c);
        if (rule.tag.equals ("landuse") || rule.tag.equals ("natural"))
          setStyle (".pattern-color-" + rule.value, 
            new String[]{"fill: " + getTransparentColor (c, 0.2)});
        }
      }
    }

  /**
   * One colour feeds three prefixes at different opacity: the outline at 0.75, the area fill and
   * its stroke at 0.2, and the preset icon background at 0.5.
   */
  private void setPolyStyle (Color c)
    {
    setStyle ("path.stroke.", new String[]{"stroke: " + getTransparentColor (c, 0.75), "stroke-width:1"});
    setStyle ("path.fill.", new String[]{"stroke: " + getTransparentColor (c, 0.2), "fill: " + getTransparentColor (c, 0.2)});
    setStyle (".preset-icon-fill-area.", new String[]{"background-color: " + getTransparentColor (c, 0.5)});
    }


  private void lineRule (MapRule rule, MapItem render)
    {
    // Route markers and special tags get no line style.
    if (MapRule.isRouteMarker (rule.tag) || MapRule.isSpecial (rule.tag))
      return;

    // With explicit settings, the casing width is the line plus a border on each side, so
    // lineWidth 2 with borderWidth 1 gives 4. With no border, the casing is hidden by opacity 0
    // rather than left out.
    if (render.customize.equals (1))
      {
      setStyle ("path.stroke.", 
        new String[]{ "stroke:#" + FieldColor.getColorValue (render.frontColor), 
                      "stroke-width:" + render.lineWidth});
      if (render.borderWidth > 0)
        setStyle ("path.casing.", 
          new String[]{ "stroke:#" + FieldColor.getColorValue (render.backColor), 
                        "stroke-width:" + (render.borderWidth * 2 + render.lineWidth) });
      else
        setStyle ("path.casing.", 
          new String[]{ "opacity:0" });
      }
    else
      {
      // For icon-derived styles, the width is the icon height capped at 3. The dash pattern
      // doubles the main and background pixel counts, so 4 and 2 give "8,4", and an icon with no
      // background pixels gets a fixed "10,4".
      ImageIcon ii = getIcon (render.icon);
      if (ii != null)
        {
        XPMBitmap bmp = new XPMBitmap (ii);
        XPMBitmap.ColorInfo ci = bmp.getLineColorInfo();
        // draw line
        if (ci.backPixels > 0)
          setStyle ("path.stroke.", 
            new String[]{ "stroke:#" + FieldColor.getColorValue (ci.mainColor), 
                          "stroke-width: " + Math.min (3, bmp.getHeight()),
                          "stroke-dasharray:" + Long.toString (ci.mainPixels*2) + "," + Long.toString (ci.backPixels*2)});
        else
          setStyle ("path.stroke.", 
              new String[]{ "stroke:#" + FieldColor.getColorValue (ci.mainColor), 
                            "stroke-width: " + Math.min (3, bmp.getHeight()),
                            "stroke-dasharray: 10,4" });
        // A casing is drawn only when the icon has background pixels that are not transparent;
        // otherwise it is hidden.
        if (ci.backPixels > 0 && !ci.isTransparent())
          setStyle ("path.casing.", 
              new String[]{ "stroke:#" + FieldColor.getColorValue (ci.backColor), 
                            "stroke-width: 3" });
        else
          setStyle ("path.casing.", 
                new String[]{"opacity:0"});
        }
      }
    }

  /**
   * Declarations are appended to whatever the prefix already holds, so two calls for
   * "path.stroke." merge into one block, each entry on a tab-indented line ending in a semicolon.
   * The shared styleBuilder must be cleared first, or text from the previous prefix would carry
   * over.
   */
  private void setStyle (String prefix, String[] attr)
    {
    styleBuilder.setLength (0);
    String oldStyle = styles.get (prefix);
    if (oldStyle != null)
      styleBuilder.append (oldStyle);
    
    for (String s : attr)
      {
      styleBuilder.append("\t");
      styleBuilder.append (s);
      styleBuilder.append (";\n");
      }
    
    styles.put (prefix, styleBuilder.toString());
    }

  
  /**
   * Appends label declarations for a layer to line. Layers without customization add nothing, and
   * halo settings are written only for a positive halo size.
   */
  private void writeText (Layer layer)
    {
    if (layer.customize.isEmpty())
      return;
    
    writeStyle ("text", "name");
    writeStyle ("text-color", "#" + FieldColor.getColorValue (layer.textColor));
    writeStyle ("font-size", layer.textSize);
    
    if (layer.haloSize > 0)
      {
      writeStyle ("text-halo-color", "#" + FieldColor.getColorValue (layer.haloColor));
      writeStyle ("text-halo-radius", layer.haloSize);
      }
    }
  
  private void writeStyle (String style, long val)
    {
    writeStyle (style, Long.toString (val));
    }
  
  /**
   * Each pair is written as "name: value; ", so consecutive calls form one declaration list.
   */
  private void writeStyle (String style, String val)
    {
    this.line.append (style);
    this.line.append (": ");
    this.line.append (val);
    this.line.append ("; ");
    }
  
  
  /**
   * process condition
   */
  private boolean condition (String tag, String condition)
    {
    // A false return makes generateRenderRule drop the entire rule, not just this tag.
    if (tag.contains (":") || condition.contains (":"))
      return false;    // skip tags containing a colon
    
    // Only the ^ and $ anchors are removed, and other regex characters pass into the class name
    // unchanged. For tag highway and condition ^path$, the builder gains "/PREFIX/tag-highway-path
    // ".
    condition = condition.replace ("^", "");
    condition = condition.replace ("$", "");
    this.line.append (PREFIX);
    this.line.append ("tag-");
    this.line.append (tag);
    this.line.append ("-");
    this.line.append (condition);
    this.line.append (" ");

    return true;
    }
  

  
  /**
   * load icon from garmin field.
   * Try to pick up an _web icon if it exists.
   */
  private ImageIcon getIcon (String iconName)
    {
    ImageIcon icon = FieldIcon.getIcon (iconName);
    File file = new File (icon.getDescription().replace (".png", "_web.png"));
    if (file.exists())
      icon = new ImageIcon (file.getPath());
    
    // A width of zero or less marks a missing or unreadable image; it is logged and null is
    // returned, so callers set no style from it.
    if (icon.getIconWidth() <= 0)
      {
      Log.error ("Missing or damaged Icon " + iconName);
      return null;
      }
    
    return icon;
    }

  }
