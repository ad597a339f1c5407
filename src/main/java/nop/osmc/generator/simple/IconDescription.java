/*
 * Wraps an icon loaded by name, preferring a sibling "_web.png" file, and derives colour data from
 * it on demand. load() returns null for icons without width. The colour getters share
 * getColorInfo, which builds the bitmap once and caches the area analysis in slot 1 and line
 * analysis in the other slots, then formats values as hex or a dash class.
 */
package nop.osmc.generator.simple;

import java.io.File;

import javax.swing.ImageIcon;

import nop.Log;
import nop.ndsc.table.FieldIcon;
import nop.osmc.generator.garmin.XPMBitmap;

public class IconDescription
  {
  ImageIcon
    icon;
  XPMBitmap
    bitmap;
  /**
   * Indexed by the dir argument; the getters here only ask for 1 (area) and 2 (line), and an index
   * above 2 throws.
   */
  XPMBitmap.ColorInfo
    colorInfo[];

  public IconDescription (String iconName)
    {
    this.icon = FieldIcon.getIcon (iconName);
    File file = new File (this.icon.getDescription().replace (".png", "_web.png"));
    if (file.exists())
      this.icon = new ImageIcon (file.getPath());
    this.colorInfo = new XPMBitmap.ColorInfo[3];
    }
  
  public static IconDescription load (String iconName)
    {
    IconDescription result = new IconDescription (iconName);
    if (result.icon.getIconWidth() <= 0)
      {
      Log.error ("Missing or damaged Icon " + iconName);
      return null;
      }
    return result;
    }
  
  public String getPath ()
    {
    return this.icon.getDescription();
    }

  public int getWidth ()
    {
    return this.icon.getIconWidth();
    }

  public int getHeight ()
    {
    return this.icon.getIconHeight();
    }


  public XPMBitmap.ColorInfo getColorInfo (int dir)
    {
    if (this.bitmap == null)
      this.bitmap = new XPMBitmap (this.icon);
    // Any slot other than 1 gets line analysis.
    if (this.colorInfo [dir] == null)
      if (dir == 1)
        this.colorInfo [dir] = this.bitmap.getAreaColorInfo ();
      else
        this.colorInfo [dir] = this.bitmap.getLineColorInfo ();
    return this.colorInfo [dir];
    }
  
  public String getBaseColor ()
    {
    return Integer.toHexString (getColorInfo (1).mainColor);
    }

  public String getAverageColor ()
    {
    return Integer.toHexString (getColorInfo (1).backPixels);
    }
  
  public String getLineColor ()
    {
    return Integer.toHexString (getColorInfo (2).mainColor);
    }
  
  /**
   * More background than main pixels gives -1, equal counts give 0, and more main pixels give 1,
   * so main 4 with background 2 returns 1. No background pixels at all gives 100.
   */
  public int getDashType ()
    {
    XPMBitmap.ColorInfo cf = getColorInfo (2);
    if (cf.backPixels > 0)
      if (cf.backPixels > cf.mainPixels)
        return -1;
      else if (cf.mainPixels == cf.backPixels)
        return 0;
      else
        return 1;
    else
      return 100;
    }
  }
