package unnamed;

import javax.microedition.midlet.MIDlet;

/** Vibration through the MIDlet's Display (named in full: MenuScreen uses a Display of this package). */
public final class Haptics {
    /** Vibrates for n tenths of a second (the options' test buzz passes 5), only while Game.vibrationEnabled. */
    public static final void vibrate(int n) {
        if (Game.vibrationEnabled) {
            javax.microedition.lcdui.Display.getDisplay((MIDlet) Game.instance).vibrate(n * 100);
        }
    }

    /** Stops a running vibration, whatever the setting. */
    public static final void stop() {
        javax.microedition.lcdui.Display.getDisplay((MIDlet) Game.instance).vibrate(0);
    }
}
