/*
 * Holds one map layer and the buffer that collects its drawing XML; an empty buffer means the
 * layer got no items.
 */
package nop.osmc.generator.navit;

import nop.osmc.edit.mapnik.Layer;

public class NavitLayer 
{
	Layer layer;
	StringBuilder content;
	
	public NavitLayer(Layer layer)
	{
		this.layer = layer;
		content = new StringBuilder();
	}

	public boolean isEmpty()
	{
		return (content.length() == 0);
	}

	public StringBuilder getXml() {
		return content;
	}
}
