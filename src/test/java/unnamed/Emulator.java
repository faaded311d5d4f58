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
}
