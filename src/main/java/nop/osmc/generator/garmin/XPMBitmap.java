package nop.osmc.generator.garmin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.PrintStream;

import javax.swing.ImageIcon;

import nop.Log;
import nop.ndsc.table.FieldColor;

/** Print Bitmap in XPM format. */
public class XPMBitmap {
  /**
   * Pixels with alpha below this (0 to 255) count as transparent, here and in ColorInfo.
   */
  private static final int TRANSPARENCY_LIMIT = 64;
  private String name;
  private BufferedImage image;
  private int w;
  private int h;

  private int[] color; ///< array of used colors
  /** Array with the colour markers.
   * The color markers are two hex digits representing the index of each
   * color used in the map; the transparent color uses two spaces.
   * Up to 256 colours can be used.*/
  private String[] markers;
  private int colCount; ///< count of colors in the map
  private int colLimit; ///< maximum count of colors in the map
  private int transparentCol;///< transparent color
  private boolean reported;


  public XPMBitmap(ImageIcon icon) {
    name = icon.toString();
    w = icon.getIconWidth();
    h = icon.getIconHeight();

    // An ARGB buffer pre-filled with alpha 0, so pixels the icon leaves uncovered read as
    // transparent.
    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(.5f, .5f, .5f, 0f));
    g.fillRect(0, 0, w, h);
    g.drawImage(icon.getImage(), 0, 0, null);
  }

  /** Print XPM image.
   * @param out output stream
   * @param maxCol maximum number of colors */
  public void print(PrintStream out, int maxCol) {
    transparentCol = -1;
    colCount = 0;
    // Markers are two hex digits, so the palette is capped at 256 entries.
    colLimit = Math.min(256, maxCol);
    color = new int[256];
    markers = new String[256];

    String[] lines = new String[h];
    StringBuffer line = new StringBuffer();
    for (int y = 0; y < h; y++) {
      line.setLength(0);
      for (int x = 0; x < w; x++) {
        int rgb = image.getRGB(x, y);
        String marker = findColor(rgb);
        line.append(marker);
      }
      lines[y] = line.toString();
    }

    // If fewer than two colors were found, one black entry (rgb 0) is appended; no pixel refers to
    // it.
    if (colCount < 2)
      addColor(0);

    // A two-color palette is padded to four entries by repeating the first two under new markers;
    // pixels still use markers 00 and 01.
    if (maxCol == 2){
      colLimit = 4;
      addColor(color[0]);
      addColor(color[1]);
    }

    out.print("XPM=\"");
    out.print(w);
    out.print(" ");
    out.print(h);
    out.print(" ");
    out.print(colCount);
    out.print(" ");
    // XPM values line: width, height, color count and two characters per pixel.
    out.println("2\"");
    for (int i = 0; i < colCount; i++) {
      out.print("\"");
      out.print(markers[i]);
      out.print(" c ");
      if (i == transparentCol)
        out.print("None");
      else {
        out.print("#");
        out.print(FieldColor.getColorValue(color[i]));
      }
      out.println("\"");
    }
    for (int i = 0; i < lines.length; i++) {
      out.print("\"");
      out.print(lines[i]);
      out.println("\"");
    }
  }

  private String findColor(int rgb) {
    // Shift binds tighter than &, so this is (rgb >> 24) & 0xFF, without sign extension.
    int alpha = rgb >> 24 & 0xFF;
    // Opaque colors match on RGB only, so differing opaque alphas share one marker.
    rgb = rgb & 0x00FFFFFF;
    int foundColor = -1;
    if (alpha >= TRANSPARENCY_LIMIT) {
      for (int i = 0; i < colCount; i++)
        if (color[i] == rgb) {
          foundColor = i;
          break;
        }
      if (foundColor < 0) {
        // With a full palette an unknown color falls back to entry 0; the warning is logged once,
        // and only for palettes above 16.
        if (colCount < colLimit)
          foundColor = addColor(rgb);
        else if (!reported && colLimit > 16) {
          Log.log(0, "Too many colors in " + name);
          reported = true;
        }
      }
    } else {
      // The transparent entry is made on the first transparent pixel. Without room, entry 0 takes
      // its place and is printed as None.
      if (transparentCol < 0) {
        if (colCount < colLimit) {
          transparentCol = colCount++;
          // Masked RGB values are 0 to 0xFFFFFF, so this negative value never matches an opaque
          // lookup.
          color[transparentCol] = -0x1000000;
          markers[transparentCol] = "  ";
        } else {
          transparentCol = 0;
          if (colLimit > 16)
            Log.log(0, "No room for transparent color in " + name);
        }
      }
      foundColor = transparentCol;
    }
    if (foundColor < 0)
      foundColor = 0;
    return markers[foundColor];
  }

  private int addColor(int rgb) {
    // This does not check colLimit; callers do.
    int index = colCount++;
    color[index] = rgb;
    // Index 10 gives "0a".
    markers[index] = String.format("%02x", index);
    return index;
  }

  public int getHeight() {
    return h;
  }

  /** Get info about most common colors in single pixel line.
   * @return most common colors */
  public ColorInfo getLineColorInfo() {
    // Samples row 1, or row 0 for single-row images.
    int line = Math.min(1, h - 1);
    int[] pixel = new int[3]; // pixel count per color run
    int[] color = new int[3];
    int pos = 0;
    color[0] = image.getRGB(0, line);

    // Counts only the first two runs of equal pixels. For row AAABBA: A=3, B=2, and the scan stops
    // when the third run starts.
    for (int x = 0; x < w && pos<2; x++) {
      int rgb = image.getRGB(x, line);
      if (rgb != color[pos])
        color[++pos]=rgb;
      pixel[pos]++;
    }
    ColorInfo info = new ColorInfo();
    // A transparent first run makes the second run the main color. For a single-run row, the
    // second color is 0 with 0 pixels.
    if ((color[0] >> 24 & 0xFF) < TRANSPARENCY_LIMIT){
      info.mainColor = color[1];
      info.mainPixels = pixel[1];
      info.backColor = color[0];
      info.backPixels = pixel[0];
    } else {
      info.mainColor = color[0];
      info.mainPixels = pixel[0];
      info.backColor = color[1];
      info.backPixels = pixel[1];
    }

    return info;
  }

  /** Get info about most common colors in the whole bitmap.
   * @return most common colors */
  public ColorInfo getAreaColorInfo() {
    // Sized for the case where every pixel is distinct. The lookup is linear, costing pixels ×
    // distinct colors.
    int[] pixel = new int[w * h];
    int[] color = new int[w * h];
    int maxCol = 0;
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int rgb = image.getRGB(x, y);
        int i;
        for (i = 0; i < maxCol; i++) {
          if (color[i] == rgb) {
            pixel[i]++;
            break;
          }
        }
        if (i >= maxCol) {
          color[maxCol] = rgb;
          pixel[maxCol] = 1;
          maxCol++;
        }
      }

    int maxPos = 0;
    // Takes the most frequent opaque color. A transparent current pick is replaced by any later
    // entry, so if all are transparent the last entry wins.
    for (int i = 1; i < maxCol; i++)
      if (pixel[i] > pixel[maxPos] && (color[i] >> 24 & 0xFF) >= TRANSPARENCY_LIMIT
              || (color[maxPos] >> 24 & 0xFF) < TRANSPARENCY_LIMIT)
        maxPos = i;

    // Per-channel sums weighted by pixel count, transparent pixels included. They stay within int
    // for up to about 8.4 million pixels (255 × pixels).
    int argb[] = new int[4];
    int pixels = 0;
    for (int i = 0; i < maxCol; i++) {
      Color col = new Color(color[i], true);
      argb[0] += col.getAlpha()*pixel[i];
      argb[1] += col.getRed()  * pixel[i];
      argb[2] += col.getGreen()* pixel[i];
      argb[3] += col.getBlue() * pixel[i];
      pixels += pixel[i];
    }

    ColorInfo info = new ColorInfo();
    info.mainColor = color[maxPos];
    info.mainPixels = pixel[maxPos];
    info.backPixels = new Color(argb[1]/pixels, argb[2]/pixels, argb[3]/pixels, argb[0]/pixels).getRGB();
    return info;
  }

  /** Image color */
  public static class ColorInfo {
    public int mainColor; ///< main color
    public int mainPixels; ///< pixels of main color
    /** Background color.
     * For line pattern it is the line backgound. */
    public int backColor;
    /** Pixels of background color.
     * For area pattern it holds the average color of the bitmap. */
    public int backPixels;

    /** Check if background color is transparent.
     * @return true if background color is transparent */
    public boolean isTransparent() {
      return (backColor >> 24 & 0xFF) < TRANSPARENCY_LIMIT;
    }
  }
}
