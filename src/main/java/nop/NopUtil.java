package nop;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JPopupMenu;

/**
 * Small helpers: number formatting for keys, file access and popup placement.
 */
public final class NopUtil {

    /** Number of decimals kept by {@link #formatDouble(double, int, StringBuffer)}. */
    private static final int DECIMALS = 6;

    private NopUtil() {
    }

    /**
     * Formats a number left-padded with '0' to at least <code>width</code> digits.
     * A negative number gets its sign before the digits ("-0005").
     */
    public static String formatInt(long v, int width) {
        StringBuffer sb = new StringBuffer(width + 1);
        formatInt(v, width, sb);
        return sb.toString();
    }

    /** Like {@link #formatInt(long, int)}, appending to <code>target</code>. */
    public static void formatInt(long v, int width, StringBuffer target) {
        String digits = Long.toString(v);
        if (v < 0) {
            target.append('-');
            digits = digits.substring(1);
        }
        for (int i = digits.length(); i < width; i++) {
            target.append('0');
        }
        target.append(digits);
    }

    /**
     * Appends a fixed-width form of <code>v</code> that sorts like the numbers:
     * <code>width</code> digits with 6 of them after the decimal point.
     * A negative value is written as '-' and the complement to 10^(width-1),
     * so that it sorts below every positive value and in numeric order.
     */
    public static void formatDouble(double v, int width, StringBuffer target) {
        long scaled = Math.round(v * 1e6);
        String digits;
        if (scaled < 0) {
            int n = Math.max(width - 1, DECIMALS + 1);
            long complement = n < 19 ? pow10(n) + scaled : 0;
            target.append('-');
            digits = formatInt(Math.max(complement, 0), n);
        } else {
            digits = formatInt(scaled, Math.max(width, DECIMALS + 1));
        }
        int dot = digits.length() - DECIMALS;
        target.append(digits, 0, dot).append('.').append(digits, dot, digits.length());
    }

    private static long pow10(int n) {
        long p = 1;
        for (int i = 0; i < n; i++) p *= 10;
        return p;
    }

    /**
     * Reads the first lines of a text file (UTF-8).
     * @param maxLines number of lines to read, 0 or less for all
     * @return the lines joined by '\n' without line terminators, or null on error
     */
    public static String readFile(File f, int maxLines) {
        try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            String line;
            int count = 0;
            while ((maxLines <= 0 || count < maxLines) && (line = in.readLine()) != null) {
                if (count > 0) sb.append('\n');
                sb.append(line);
                count++;
            }
            return sb.toString();
        } catch (IOException | RuntimeException ex) {
            Log.fileLog("reading " + f, ex);
            return null;
        }
    }

    /** Writes the text (UTF-8) into the file, replacing its content. Errors are logged. */
    public static void writeFile(File f, String text) {
        try {
            Files.write(f.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            Log.log("writing " + f, ex);
        }
    }

    /** Copies a file byte by byte, replacing the target; creates missing folders. Errors are logged. */
    public static void copyFile(File src, File dst) {
        try {
            File dir = dst.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ex) {
            Log.log("copying " + src + " to " + dst, ex);
        }
    }

    /**
     * Shows the popup at (x, y) relative to the invoker, moved so that it stays on the screen.
     */
    public static void showPopup(JPopupMenu m, Component invoker, int x, int y) {
        if (invoker.isShowing()) {
            Dimension size = m.getPreferredSize();
            Point origin = invoker.getLocationOnScreen();
            GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
            Rectangle screen = gc != null ? gc.getBounds()
                : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            if (gc != null) {
                Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                screen = new Rectangle(screen.x + in.left, screen.y + in.top,
                    screen.width - in.left - in.right, screen.height - in.top - in.bottom);
            }
            int sx = origin.x + x;
            int sy = origin.y + y;
            if (sx + size.width > screen.x + screen.width) sx = screen.x + screen.width - size.width;
            if (sy + size.height > screen.y + screen.height) sy = screen.y + screen.height - size.height;
            if (sx < screen.x) sx = screen.x;
            if (sy < screen.y) sy = screen.y;
            x = sx - origin.x;
            y = sy - origin.y;
        }
        m.show(invoker, x, y);
    }
}
