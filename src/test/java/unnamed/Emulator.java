package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host (as the README's headless
 * start does) and drives it by Game's key numbers while its own loop runs.
 */
final class Emulator {
    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet and waits for its first screen. */
    static void start() throws Exception {
        start("game.jad");
    }

    /** As start(), with a JAD of the test's own and further host options (such as --device CLASS). */
    static synchronized void start(String jadPath, String... options) throws Exception {
        if (!started) {
            started = true;
            java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(options));
            args.addAll(java.util.Arrays.asList("--rms", "memory", "--appclassloader", "system", "unnamed.Game",
                    "--propertiesjad", jadPath));
            org.microemu.app.Headless.main(args.toArray(new String[0]));
        }
        waitFor("the first screen", () -> Game.instance != null && MenuScreen.screenId != 0 && !MenuScreen.initializing);
    }

    /** From the first run's screens (22, language, vibration) to the main menu, vibration off. */
    static void toMainMenu() throws Exception {
        start();
        press(6);
        waitFor("the language screen", () -> MenuScreen.screenId == 2);
        press(6);
        waitFor("the vibration question", () -> MenuScreen.screenId == 19);
        press(7);
        waitFor("the main menu", () -> MenuScreen.screenId == 3);
    }

    /** From the main menu through the play menu and the level list, starting level n there. */
    static void chooseLevel(int n) throws Exception {
        press(5);
        waitFor("the play menu", () -> MenuScreen.screenId == 4);
        press(2);
        press(5);
        waitFor("the level list", () -> MenuScreen.screenId == 10);
        for (int i = 1; i < n; i++) {
            press(2);
        }
        press(5);
    }

    /** Presses and lets go of a key, a few ticks each, so the loop sees one press. */
    static void press(int key) throws Exception {
        Game.keyDown(key);
        Thread.sleep(150);
        Game.keyUp(key);
        Thread.sleep(150);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Reads one of GameScene's private fields. */
    static Object scene(String name) throws Exception {
        Field field = GameScene.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Reads one of MenuScreen's private fields. */
    static Object menu(String name) throws Exception {
        Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Waits until MenuScreen shows screen id, built and with no other screen pending. */
    static void screen(int id) throws Exception {
        waitFor("screen " + id, () -> MenuScreen.screenId == id && !MenuScreen.initializing && !Game.screenChangePending);
    }

    /** Waits for the menu entry with this action and argument, moves down to it and selects it with 5. */
    static void choose(int action, int value) throws Exception {
        waitFor("entry " + action + "/" + value, () -> entry(action, value) >= 0);
        int index = entry(action, value);
        for (int i = 0; i < 30 && MenuScreen.selectedIndex != index; i++) {
            press(2);
        }
        press(5);
    }

    private static int entry(int action, int value) {
        int[] actions = MenuScreen.menuActions;
        int[] values = MenuScreen.menuValues;
        for (int i = 0; actions != null && values != null && i < actions.length && i < values.length; i++) {
            if (!MenuScreen.initializing && actions[i] == action && values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the MIDlet has ended: its loop stopped (destroyApp) and the host dropped it (notifyDestroyed). */
    static void waitForExit() throws Exception {
        Field running = Game.class.getDeclaredField("running");
        running.setAccessible(true);
        waitFor("the MIDlet to exit",
                () -> !running.getBoolean(null) && org.microemu.MIDletBridge.getMIDletContext(Game.instance) == null);
    }
}
