package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayMenuTest {
    /** Job 3: with no saved game the play menu has new game and level select; the list has one entry per level and 130 plays it. */
    @Test
    public void levelSelectListsEveryLevelAndPlaysTheChosenOne() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(4, 4);
        Emulator.screen(4);
        assertArrayEquals(new int[] {120, 4}, MenuScreen.menuActions);
        Emulator.choose(4, 10);
        Emulator.screen(10);
        int[] levels = new int[Game.levelCount];
        int[] starts = new int[Game.levelCount];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = i + 1;
            starts[i] = 130;
        }
        assertArrayEquals(starts, MenuScreen.menuActions);
        assertArrayEquals(levels, MenuScreen.menuValues);
        Emulator.choose(130, 3);
        Emulator.waitFor("loading", () -> Game.state == 2 || Game.state == 5);
        assertEquals(3, Game.level);
        assertEquals(0, Game.menuMode);
        Emulator.waitFor("level 3 playing", () -> Game.state == 5 && GameScene.gameState == 0);
        assertEquals(3, Game.level);
    }
}
