/*
 * Persists window bounds in Setting records keyed by layout name, mapping x, y, width and height
 * to val1 through val4.
 */
package nop.ndsc;

import java.awt.Rectangle;

import nop.gui.LayoutSaverDataSource;

public class SettingsDataSource implements LayoutSaverDataSource{
    public void saveLayout(String name, Rectangle layout){
        NDSC.set(name, layout.x, layout.y, layout.width, layout.height);
    }
    
    public Rectangle loadLayout(String name){
        Setting pos = NDSC.get(name);
        // Returns null when no setting exists under that name.
        if (pos != null) {
            return new Rectangle(
                (int) pos.val1,
                (int) pos.val2,
                (int) pos.val3,
                (int) pos.val4
            );
        }
        else return null;
    }
}
