package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    private static void pause() throws Exception {
        Emulator.waitFor("a stage playing", () -> Game.state == 5 && GameScene.gameState == 0);
        Emulator.press(6);
        Emulator.screen(1);
        assertEquals(3, Game.state);
    }

    /**
     * Jobs 6 and 12 (and 3's continue): continue (121) plays the saved level; the left soft key pauses (screen 1),
     * resume (131) plays on, help goes back to the pause menu, exit asks (21), no goes back and yes (110) ends the MIDlet.
     */
    @Test
    public void pauseResumesAndExitAsksThenEnds() throws Exception {
        Emulator.toMainMenu();
        Game.savedLevel = 2;
        Game.saveSettings();
        Emulator.choose(4, 4);
        Emulator.choose(121, -1);
        pause();
        assertEquals(2, Game.level);
        assertEquals(1, Game.menuMode);
        assertArrayEquals(new int[] {131, 124, 4, 4}, MenuScreen.menuActions);
        assertArrayEquals(new int[] {-1, -1, 6, 21}, MenuScreen.menuValues);
        Emulator.choose(131, -1);
        pause();
        Emulator.choose(4, 6);
        Emulator.screen(6);
        Emulator.press(7);
        Emulator.screen(1);
        Emulator.choose(4, 21);
        Emulator.screen(21);
        Emulator.press(7);
        Emulator.screen(1);
        Emulator.choose(4, 21);
        Emulator.screen(21);
        Emulator.press(6);
        Emulator.waitForExit();
    }
}
