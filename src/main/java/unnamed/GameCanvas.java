/*
 * Base canvas that copies its size into static fields when built, plus two static helpers. One
 * passes a URL to the platform, stops Haptics, and quits through Game.exitApp when platformRequest
 * returns true. The other draws one rectangle of a larger image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /** Phones only: MenuScreen's tablet layout has no texts (it asks for text -1). */
    public static boolean isTablet = false;

    public GameCanvas(boolean fullScreen) {
        // Full-screen mode is set before the size is read, since a MIDP canvas may report a larger
        // size once full-screen.
        setFullScreenMode(fullScreen);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public static final void openUrl(String url) {
        boolean opened = false;
        try {
            opened = ((MIDlet)Game.instance).platformRequest(url);
        } catch (Throwable e) {
        }
        Haptics.stop();
        // the platform handles the request only after the MIDlet exits
        if (opened) {
            try {
                Game.exitApp();
            } catch (Exception e) {
            }
        }
    }

    public static final void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int dstX, int dstY, int anchor) {
        // The clip stays set after return, and the offset lines up only with a top-left anchor:
        // source (16, 0) drawn at (100, 50) places the image at (84, 50), so only its columns from
        // 16 on show.
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(image, dstX - srcX, dstY - srcY, anchor);
    }
}
