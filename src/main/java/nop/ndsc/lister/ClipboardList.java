package nop.ndsc.lister;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

import nop.Log;

/**
 * Automatically read the system clipboard and try to interpret the contents
 * as a list of texts and, if possible, of numbers.
 */
public class ClipboardList {

    /**
     * Both stay null unless the clipboard holds at least two usable lines.
     */
    private String[] textValues;
    private long[] numberValues;

    public ClipboardList() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        if (contents == null
                || !contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return;
        }
        try {
            String result = (String) contents.getTransferData(
                    DataFlavor.stringFlavor);
            // assume a valid clipboard list when we have lines
            if (!result.contains("\n")) {
                return;
            }
            // if there is only one line quit it has to contain more
            // than one value to be used as list
            String[] parts = result.split("\r?\n");
            if (parts.length <= 1) {
                return;
            }
            // now look at each of the values if valid
            ArrayList<String> texts = new ArrayList<String>(parts.length);
            for (String part : parts) {
                // skip empty and single character lines
                if (part.length() > 1) {
                    texts.add(part);
                }
            }
            if (texts.size() > 1) {
                textValues = new String[texts.size()];
                texts.toArray(textValues);
            } else {
                // same procedure as above
                return;
            }
            // as second step handle the values as number if possible
            numberValues = new long[textValues.length];
            for (int i = 0; i < textValues.length; i++) {
                try {
                    numberValues[i] = Long.parseLong(textValues[i]);
                } catch (NumberFormatException e) {
                    // it is not a number list, don't fail
                    numberValues = null;
                    break;
                }
            }
        } catch (UnsupportedFlavorException | IOException ex) {
            Log.log("reading clipboard", ex);
        }
    }

    public boolean isValidStringList() {
        return textValues != null;
    }

    public boolean isValidNumberList() {
        return numberValues != null;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getTextValues() {
        return textValues;
    }

    public long[] getNumberValues() {
        return numberValues;
    }
}
