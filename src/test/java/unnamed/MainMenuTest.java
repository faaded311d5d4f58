package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MainMenuTest {
    /** Job 2: the main menu's entries open their screens, back (7) returns, quit asks (7) and then ends the MIDlet (133). */
    @Test
    public void entriesOpenTheirScreensAndQuitAsksFirst() throws Exception {
        Emulator.toMainMenu();
        Emulator.screen(3);
        assertArrayEquals(new int[] {4, 4, 4, 4, 4}, MenuScreen.menuActions);
        assertArrayEquals(new int[] {4, 11, 5, 6, 7}, MenuScreen.menuValues);
        for (int target : new int[] {4, 11, 5, 6, 7}) {
            Emulator.choose(4, target);
            Emulator.screen(target);
            Emulator.press(7);
            Emulator.screen(3);
        }
        Emulator.choose(4, 7);
        Emulator.screen(7);
        Emulator.press(6);
        Emulator.waitForExit();
    }
}
