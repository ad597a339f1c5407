package nop.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** Panel whose texts are translated through {@link Lang} within a
 *  language context (bundle + context prefix of the keys).
 */
public class TranslatingPanel extends JPanel {
    private String bundle;
    private String context;

    /** Creates the panel with the given layout. */
    public TranslatingPanel(LayoutManager layout) {
        super(layout);
        context = Lang.getClassContext(getClass(), null, false);
    }

    /** Sets bundle and context used by {@link #translate}. */
    public void setLanguageContext(String bundle, String context) {
        this.bundle = bundle;
        this.context = context;
    }

    /** Translates key (within the language context), German default def,
     *  placeholders ${1}... are replaced by args. */
    public String translate(String key, String def, String... args) {
        return Lang.translate(bundle, context + "." + key, def, args);
    }
}
