package nop.osmc.edit;

import nop.ndsc.data.ChoiceDef;

/*
 * ChoiceDef for the design of a map object or layer:
 * none (standard), own colours and lines, or an icon.
 */

public class Customization extends ChoiceDef {
	public final static int ICON = 2;

	public Customization() {
		super(new String [] {
			"Standard", "Farben", "Icon"
		});
	}
}
