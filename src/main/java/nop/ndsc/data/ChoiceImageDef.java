package nop.ndsc.data;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.ImageIcon;

/**
 * The definition of a single string selection field with an image.
 */
public class ChoiceImageDef extends ChoiceDef {

    /** The images for the choice values. */
    public SortedMap<Long, ImageIcon> images;

    /**
     * Creates a new ChoiceImageDef instance.
     * @param values The selection texts to use.
     * @param names The image names for the selection values.
     * @param map Alternative values for the choice texts. Pass
     * <code>null</code>
     * if none are given.
     */
    public ChoiceImageDef(String values[], String names[], String map[]) {
        // map may be null, which gives a definition without mapped values.
        super(values, map);

        // Each text needs exactly one image name.
        if (values.length!=names.length) {
            throw new IllegalArgumentException("lists do not match in length");
        }

        images=new TreeMap();

        // Keys match the choice ids 0..n-1. Unlike BitsDef, an icon is stored even if its image
        // did not load.
        for (int i=0; i<names.length; i++) {
            ImageIcon icon=new ImageIcon(names[i]);
            icon.setDescription(values[i]);
            images.put(new Long(i), icon);
        }
    }

    /**
     * Creates a new ChoiceImageDef instance.
     * @param values The selection texts to use.
     * @param names The image names for the selection values.
     */
    public ChoiceImageDef(String values[], String names[]) {
        this(values, names, null);
    }
}
