/*
 * Adds the move keys of MapRule's shared order handler to the region list.
 */
package nop.osmc.edit;

import nop.ndsc.lister.ListerHookAdapter;
import nop.ndsc.lister.ListerPanel;

public class RegionListerHook extends ListerHookAdapter<Region> {
    public void define(ListerPanel<Region> lister) {
        MapRule.orderHandler.defineMoveKeys(lister);
    }
}
