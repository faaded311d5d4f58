package unnamed;

import javax.microedition.lcdui.Display;

/** Vibration through the MIDlet's Display. */
public final class Haptics {
    /** Vibrates for n tenths of a second (the options' test buzz passes 5), only while Game.vibrationEnabled. */
    public static final void vibrate(int n) {
        if (Game.vibrationEnabled) {
            Display.getDisplay(Game.instance).vibrate(n * 100);
        }
    }

    /** Stops a running vibration, whatever the setting. */
    public static final void stop() {
        Display.getDisplay(Game.instance).vibrate(0);
    }
}
