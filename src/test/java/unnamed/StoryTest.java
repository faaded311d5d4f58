package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    private static int scrollPos() throws Exception {
        return (Integer) Emulator.menu("scrollPos");
    }

    /**
     * Jobs 10 and 3: the ending (17) scrolls up and 136 ends it at the high scores; over a saved game, new game
     * asks (8), no goes back, yes (135) drops the save and tells the story (16), which scrolls to its end and
     * starts level 1 by itself.
     */
    @Test
    public void endingAndStoryScrollUpAndEndWith136() throws Exception {
        Emulator.toMainMenu();
        Game.level = Game.levelCount;
        Game.menuMode = 1;
        GameScene.totalScore = 0;
        Game.endGame();
        Emulator.screen(17);
        assertTrue(Game.hardModeUnlocked);
        int start = scrollPos();
        Emulator.waitFor("the ending to scroll", () -> scrollPos() < start - 10);
        Emulator.press(6);
        Emulator.screen(11);
        Emulator.press(7);
        Emulator.screen(3);

        Game.savedLevel = 2;
        Game.saveSettings();
        Emulator.choose(4, 4);
        Emulator.screen(4);
        assertArrayEquals(new int[] {120, 121, 4}, MenuScreen.menuActions);
        Emulator.choose(120, -1);
        Emulator.screen(8);
        Emulator.press(7);
        Emulator.screen(4);
        Emulator.choose(120, -1);
        Emulator.screen(8);
        Emulator.press(6);
        Emulator.screen(16);
        assertEquals(-1, Game.savedLevel);
        int top = scrollPos();
        Emulator.waitFor("the story to scroll", () -> scrollPos() < top - 10);
        Emulator.waitFor("the story to end by itself", () -> Game.state == 2 || Game.state == 5);
        assertEquals(1, Game.level);
        assertEquals(1, Game.menuMode);
    }
}
