// Plain stand-in for an outside in-game promotion portal (the "more games" screen of an ad service), which is not rebuilt.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Input {
    private static int width = 240;
    private static int height = 268;
    private static String title;

    public static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    public static boolean isEnabled() {
        return true;
    }

    /** 2 keeps the portal's menu entry as it is. */
    public static int getChoice() {
        return 2;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void drawMark(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public static void setText(String text, int index) {
        title = text;
    }

    public static void open(String text, int index) {
        setText(text, index);
    }

    /** True when the portal screen is left: select (5) or back (right soft, 19); region is unused. */
    public static boolean update(int region) {
        return GameUtil.isKeyPressed(5) || GameUtil.isKeyPressed(19);
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (title != null) {
            g.setColor(0xffffff);
            g.setFont(Font.getDefaultFont());
            g.drawString(title, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public static boolean pressAt(int x, int y) {
        return false;
    }

    public static boolean dragAt(int x, int y) {
        return false;
    }

    public static boolean releaseAt(int x, int y) {
        return false;
    }

    public static void setCapture(boolean on) {
    }
}
