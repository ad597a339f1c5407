package nop.html;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nop.Log;

/**
 * Sequential scanner over the tags of an HTML file (e.g. a server's directory listing).
 * {@link #findTag(String)} moves forward to the next matching tag; the attributes of that
 * tag and the text after it can then be read.
 */
public class HTMLReader {
    private String html;
    private int pos;
    /** Text between '<' and '>' of the current tag, null before the first match. */
    private String tag;

    /**
     * Read the file; an unreadable file is logged and gives no tags.
     */
    public HTMLReader(File file) {
        try {
            html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.log("reading " + file.getPath(), ex);
            html = "";
        }
    }

    /**
     * Move to the next tag whose text after '&lt;' starts with the prefix (case ignored),
     * e.g. "a" or "td align=\"right\"". The prefix must end at a name boundary:
     * "a" matches &lt;a href=...&gt; but not &lt;address&gt;. Comments are skipped.
     * @return false at the end of the file
     */
    public boolean findTag(String prefix) {
        while (html != null) {
            int start = html.indexOf('<', pos);
            if (start < 0) {
                pos = html.length();
                tag = null;
                return false;
            }
            if (html.startsWith("<!--", start)) {
                int end = html.indexOf("-->", start + 4);
                pos = end < 0 ? html.length() : end + 3;
                continue;
            }
            int end = html.indexOf('>', start + 1);
            if (end < 0) {
                pos = html.length();
                tag = null;
                return false;
            }
            pos = end + 1;
            String text = html.substring(start + 1, end).trim();
            if (text.endsWith("/")) {
                text = text.substring(0, text.length() - 1).trim();
            }
            if (matches(text, prefix)) {
                tag = text;
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String text, String prefix) {
        if (!text.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return false;
        }
        if (text.length() == prefix.length() || prefix.length() == 0) {
            return true;
        }
        char last = prefix.charAt(prefix.length() - 1);
        char next = text.charAt(prefix.length());
        return !isNameChar(last) || !isNameChar(next);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':' || c == '.';
    }

    /**
     * An attribute of the current tag (name case ignored), with entities decoded.
     * @return the value, "" for an attribute without value, null if absent or no current tag
     */
    public String getAttribute(String name) {
        if (tag == null) {
            return null;
        }
        int i = 0;
        int n = tag.length();
        while (i < n && !Character.isWhitespace(tag.charAt(i))) {
            i++;    // skip the tag name
        }
        while (i < n) {
            while (i < n && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            int nameStart = i;
            while (i < n && tag.charAt(i) != '=' && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            String attr = tag.substring(nameStart, i);
            while (i < n && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && tag.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                    char quote = tag.charAt(i);
                    int end = tag.indexOf(quote, i + 1);
                    if (end < 0) {
                        end = n;
                    }
                    value = tag.substring(i + 1, end);
                    i = Math.min(n, end + 1);
                } else {
                    int valueStart = i;
                    while (i < n && !Character.isWhitespace(tag.charAt(i))) {
                        i++;
                    }
                    value = tag.substring(valueStart, i);
                }
            }
            if (attr.length() > 0 && attr.equalsIgnoreCase(name)) {
                return decode(value);
            }
            if (attr.length() == 0) {
                i++;
            }
        }
        return null;
    }

    /**
     * The text following the current tag up to the next tag, trimmed and with entities decoded.
     */
    public String getNextText() {
        if (html == null) {
            return "";
        }
        int end = html.indexOf('<', pos);
        if (end < 0) {
            end = html.length();
        }
        return decode(html.substring(pos, end)).trim();
    }

    /**
     * Release the file contents; afterwards no more tags are found.
     */
    public void close() {
        html = null;
        tag = null;
        pos = 0;
    }

    private static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String entity = s.substring(i + 1, semi);
                String rep = null;
                if (entity.equals("amp")) rep = "&";
                else if (entity.equals("lt")) rep = "<";
                else if (entity.equals("gt")) rep = ">";
                else if (entity.equals("quot")) rep = "\"";
                else if (entity.equals("apos")) rep = "'";
                else if (entity.equals("nbsp")) rep = " ";
                else if (entity.startsWith("#")) {
                    try {
                        int code = entity.startsWith("#x") || entity.startsWith("#X")
                                ? Integer.parseInt(entity.substring(2), 16)
                                : Integer.parseInt(entity.substring(1));
                        rep = new String(Character.toChars(code));
                    } catch (IllegalArgumentException ex) {
                        rep = null;
                    }
                }
                if (rep != null) {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
