package nop.osmc.edit.garmin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JPanel;

import nop.gui.AbstractDialog;
import nop.gui.LayoutSaver;
import nop.ndsc.NDSC;
import nop.osm.Segment;
import nop.osmc.MapComposer;

@SuppressWarnings("serial")
public class SegmentOverview extends AbstractDialog
{
	private ArrayList<Box> boxes=new ArrayList<Box>();
	private Rectangle area=new Rectangle();
	
	
	public SegmentOverview()
	{
		super(NDSC.getMain(), "Segmente für Region", false);
		
		Canvas canvas=new Canvas();
		canvas.setBackground(Color.WHITE);
		canvas.setPreferredSize(new Dimension(600, 600));
		
		getContentPane().add(canvas);
		pack();
		new LayoutSaver("SegmentOverviewDialog", this);
	}
	

	public void actionCancel()
	{
		setVisible(false);
	}

	
	public void actionOK()
	{
		setVisible(false);
	}

	
	/**
	 * This sets the region filter on the shared table sg. With no segments it returns false and
	 * keeps the old boxes.
	 */
	public boolean refresh(long id)
	{
		MapComposer.sg.setFilter("region", id);
		if(MapComposer.sg.size()==0)
			return false; 
		
		boxes.clear();
		// A negative size counts as empty for union, so the first union yields exactly the first
		// box.
		area=new Rectangle(0, 0, -1, -1);
		
		Segment segment=MapComposer.sg.goTop();
		while(!MapComposer.sg.eof())
		{
			// Boxes start at the top-left corner, lonMin and latMax, and are labelled with the
			// segment level.
			Box box=new Box(Long.toString(segment.level), segment.lonMin, segment.latMax, (segment.lonMax-segment.lonMin), (segment.latMax-segment.latMin), Color.WHITE);
			boxes.add(box);
			area=area.union(box);
			segment=MapComposer.sg.skip();
		}
		
		repaint();
		return true;
	}
	
	
	class Canvas extends JPanel
	{
		@Override public void paintChildren(Graphics gr)
		{
			Graphics2D g=(Graphics2D)gr;
			
			//Skalierung: von Grad in Pixel (genug Dezimalen, da int, hier 1000)
			Dimension size=getSize();
			// One factor for both axes keeps the aspect ratio and fits the whole area.
			double factor=Math.min((double)size.width/area.width, (double)size.height/area.height);
			g.scale(factor, factor);
			g.translate(-area.x, -area.y);	
			
			// The font size is in scaled units, so 100 means 0.1 degree.
			g.setFont(new Font("Verdana", Font.PLAIN, 100));
			g.setPaint(Color.YELLOW);
			
			for(int y=100; y<area.height; y+=100)
			{
				// Grid lines fall every 100 units, which is 0.1 degree. Division truncates toward
				// zero, so -52345 starts at -52300.
				int lineY=area.y/100*100+y;
				g.drawLine(area.x, lineY, area.x+area.width, lineY);
			}

			for(int x=100; x<area.width; x+=100)
			{
				int lineX=area.x/100*100+x;
				g.drawLine(lineX, area.y, lineX, area.y+area.height);
			}
			
			for(Box box: boxes)
				box.paint(g);
		}
	}
	
	
	static class Box extends Rectangle
	{
		String name;
		Color color;
		
		Box(String name, double x, double y, double width, double height, Color color)
		{
			// Degrees times 1000, truncated. y is negated so north is up. Latitude 52.345 gives y
			// -52345.
			super((int)(x*1000), -(int)(y*1000), (int)(width*1000), (int)(height*1000));
			this.name=name;
			// Alpha 128 makes the fill half transparent.
			this.color=new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
		}
		
		
		public String getName()
		{
			return name;
		}

		
		public void paint(Graphics2D g)
		{
			g.setPaint(color);
			// Pure white boxes are only outlined. refresh creates only white ones.
			if((color.getRGB() &0xFFFFFF)!=0xFFFFFF)
				g.fillRect(x, y, width, height);
			g.setPaint(Color.BLACK);
			g.drawRect(x, y, width, height);
			// The label sits 0.05 degree right of and 0.1 degree below the top-left corner.
			g.drawString(name, x+50, y+100);
		}
	}
	
}
