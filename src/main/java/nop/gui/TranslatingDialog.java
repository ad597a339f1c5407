package nop.gui;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/** Dialog whose texts are translated through {@link Lang} within a
 *  language context (bundle + context prefix of the keys).
 *  The default context is the class context of the concrete class and the
 *  application default bundle.
 */
public class TranslatingDialog extends JDialog {
    private String bundle;
    private String context;

    /** Creates a modeless dialog owned by another dialog. */
    public TranslatingDialog(Dialog owner) {
        this(owner, null, false);
    }

    /** Creates a dialog owned by a frame. */
    public TranslatingDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        context = Lang.getClassContext(getClass(), null, false);
    }

    /** Creates a dialog owned by another dialog. */
    public TranslatingDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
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
