package nop.ndsc.data;

import javax.swing.ImageIcon;

/**
 * The definition of a bitfield. Bitfields are implemented with a long giving
 * the field values.
 */
public class BitsDef {

    /** The descriptions of all field values. */
    private String values[];

    /** Icons for all fields values (optional). */
    private ImageIcon images[];

    /**
     * Creates a new BitsDef instance.
     * @param values The descriptive text for each field value. Having a
     * maximum of 64 entries is supported.
     */
    public BitsDef(String values[]) {
        // The array is kept as given. images stays null, so hasIcons() is false.
        this.values=values;
    }

    /**
     * Creates a new BitsDef instance with icons.
     * @param values The texts of all bits.
     * @param images The icons corresponding to the texts.
     */
    public BitsDef(String values[], String images[]) {
        this.values=values;

        // Each text needs exactly one image name.
        if (values.length!=images.length) {
            throw new IllegalArgumentException("lists do not match in length");
        }

        this.images=new ImageIcon[values.length];

        for (int i=0; i<images.length; i++) {
            ImageIcon image=new ImageIcon(images[i]);

            // An image that did not load reports no positive height. Its slot stays null, so
            // getIcon returns null for that index.
            if (image.getIconHeight()>0) {
                image.setDescription(values[i]);
                this.images[i]=image;
            }
        }
    }

    /**
     * Retriev the number of values in this bits definition.
     * @return The size of this bits field.
     */
    public int size() {
        return values.length;
    }

    /**
     * Retrieve value descriptions.
     * @return An array of all value strings.
     */
    public String[] getValues() {
        return values;
    }

    /**
     * Retrieve a single value description.
     * @param index The index of the description to retrieve.
     * @return The corresponding value text.
     */
    public String getValue(int index) {

        // An out-of-range index yields a placeholder text instead of an exception.
        if ((index>=0) && (index<values.length)) {
            return values[index];
        }

        return "<invalid>";
    }

    /**
     * Retrieve an icon.
     * @param index The index of the icon to retrieve.
     * @return The icon or <code>null</code> if non is defined.
     */
    public ImageIcon getIcon(int index) {

        // Null when no icons exist, the index is out of range, or that image failed to load.
        if ((images!=null) && (index>=0) && (index<images.length)) {
            return images[index];
        }

        return null;
    }

    /**
     * Do we have icons?
     * @return <code>True</code> when icons are supported.
     */
    public boolean hasIcons() {
        return images!=null;
    }
}
