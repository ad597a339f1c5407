/*
 * Gathers item names sharing one route speed and route weight, both looked up from indices at
 * construction, into a comma-separated list.
 */
package nop.osmc.generator.navit;

import nop.osmc.edit.garmin.RoadClass;
import nop.osmc.edit.garmin.RoadSpeed;

public class RoadProfile {
	
	int speed;
	int weight;
	long speedIndex;
	StringBuilder elements;

	public RoadProfile(long weightIndex, long speedIndex) {
		this.speedIndex = speedIndex;
		speed = RoadSpeed.getRouteSpeed(speedIndex);
		weight = RoadClass.getRouteWeight(weightIndex);
		//TODO apply user definitions
		elements = new StringBuilder();
	}

	/**
	 * Weight 2 and speed 90 give 2090.
	 */
	public int getKey() {
		return weight * 1000 + speed;
	}

	public void add(String itemName) {
		if(elements.length() > 0)
			elements.append(",");
		elements.append(itemName);
	}

	public String getElements() {
		return elements.toString();
	}
}
