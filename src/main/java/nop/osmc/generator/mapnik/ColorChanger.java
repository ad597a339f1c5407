/*
 * Makes recoloured copies of images and colours by changing saturation and brightness in HSB
 * space, and blends two colours by weight.
 */
package nop.osmc.generator.mapnik;

import com.jhlabs.image.HSBAdjustFilter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ColorChanger{
	
	/**
	 * Draws the icon into an ARGB buffer so the filter gets a BufferedImage, then draws that
	 * through HSBAdjustFilter into a second buffer; a goes to the filter's first argument, s and b
	 * to the next two.
	 */
	public static BufferedImage adjust(ImageIcon srcIcon, float s, float b, float a) {
		BufferedImage src=new BufferedImage(srcIcon.getIconWidth(), srcIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g=(Graphics2D)src.getGraphics();
		g.drawImage(srcIcon.getImage(), 0, 0, null);
        BufferedImage dst=new BufferedImage(srcIcon.getIconWidth(), srcIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        g=(Graphics2D)dst.getGraphics();
		g.drawImage(src, new HSBAdjustFilter(a, s, b), 0, 0);
        return dst;
	}
	
	public static Color adjust(Color col, float s, float b) {
		// Opaque white (ARGB -1) comes back unchanged.
		if (col.getRGB()==-1)
			return col;
		float [] hsb=new float[3];
		hsb=Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), hsb);
		// Shifted values are clamped to 0..1, e.g. saturation 0.8 plus s 0.3 gives 1.0.
		hsb[1]=brace(hsb[1]+s, 0, 1);
		hsb[2]=brace(hsb[2]+b, 0, 1);
		return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
	}
	
	public static Color merge(Color col1, int weight1, Color col2, int weight2) {
		// Alpha is dropped, and division truncates, e.g. red 200 at weight 1 and 100 at weight 3
		// gives 500/4 = 125; weights summing to zero throw ArithmeticException.
		int div=weight1+weight2;
		return new Color((col1.getRed()*weight1+col2.getRed()*weight2)/div, 
				 (col1.getGreen()*weight1+col2.getGreen()*weight2)/div, 
				 (col1.getBlue()*weight1+col2.getBlue()*weight2)/div);
	}

	private static float brace(float value, float min, float max) {
		if (value<min)
			return min;
		if (value>max)
			return max;
		return value;
	}
}
