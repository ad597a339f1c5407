package nop.gui;

/**
 * Text translation. The program has only German texts, so a translation is
 * the German default text with its placeholders <code>${1}</code>, <code>${2}</code>, ...
 * (1-based) replaced by the arguments.
 */
public final class Lang {

    private Lang() {
    }

    /**
     * Translates a text.
     * @param bundle text bundle ("ndsc", "nop" or null for the application)
     * @param key key including its context, e.g. "Editor.buttonSave"
     * @param def German default text, may contain <code>${n}</code>
     * @param args values for <code>${1}</code>, <code>${2}</code>, ...
     * @return the text with the arguments filled in
     */
    public static String translate(String bundle, String key, String def, String... args) {
        return substitute(def != null ? def : key, args);
    }

    /**
     * Translates a text of a context (long form, looks up <code>context.key</code>).
     * Fixed arity, so that it does not clash with the short form.
     * @param args values for the placeholders, may be null
     */
    public static String translate(String bundle, String context, String key, String def, String[] args) {
        return translate(bundle, context == null ? key : context + "." + key, def, args);
    }

    /**
     * Returns the translation context of a class: its name without package
     * (with package if <code>qualified</code>).
     * @param cls the class, may be null
     * @param fallback context used when cls is null
     * @param qualified true to keep the package name
     */
    public static String getClassContext(Class<?> cls, String fallback, boolean qualified) {
        if (cls == null) return fallback;
        String name = cls.getName();
        return qualified ? name : name.substring(name.lastIndexOf('.') + 1);
    }

    /** Replaces <code>${n}</code> by <code>args[n-1]</code>; other placeholders stay as they are. */
    private static String substitute(String text, String[] args) {
        if (text == null || args == null || args.length == 0 || text.indexOf("${") < 0) return text;
        StringBuilder sb = new StringBuilder(text.length() + 32);
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf("${", pos);
            int end = start < 0 ? -1 : text.indexOf('}', start + 2);
            if (end < 0) {
                sb.append(text, pos, text.length());
                break;
            }
            sb.append(text, pos, start);
            int idx = parseIndex(text.substring(start + 2, end));
            if (idx >= 1 && idx <= args.length) {
                sb.append(args[idx - 1] == null ? "" : args[idx - 1]);
            } else {
                sb.append(text, start, end + 1);
            }
            pos = end + 1;
        }
        return sb.toString();
    }

    private static int parseIndex(String s) {
        if (s.isEmpty() || s.length() > 4) return -1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return -1;
        }
        return Integer.parseInt(s);
    }
}
