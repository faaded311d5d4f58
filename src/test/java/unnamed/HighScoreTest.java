package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HighScoreTest {
    private static void type(int... keys) throws Exception {
        for (int key : keys) {
            Emulator.press(key);
        }
    }

    /**
     * Job 9: a score that makes the table opens the name entry (9), the multi-tap keys type a name (their rules are
     * MultiTapTest's), 114 submits and the table (11) holds it in score order. A score that does not make the table
     * goes straight to the table.
     */
    @Test
    public void aTableScoreOpensNameEntryAndSubmitsIntoTheSortedTable() throws Exception {
        Emulator.toMainMenu();
        Game.submitScore("Hi", 5000);
        Game.submitScore("Lo", 100);
        GameScene.totalScore = 1234;
        Game.openResults();
        Emulator.screen(9);
        type(9, 13, 13, 9, 17, 17, 17);
        Emulator.waitFor("Bo typed", () -> "Bo".equals(MenuScreen.inputText.toString()));
        Emulator.press(6);
        Emulator.screen(11);
        assertEquals(Arrays.asList("Hi", "Bo", "Lo", "---"), Arrays.asList(Game.highscoreNames).subList(0, 4));
        assertArrayEquals(new int[] {5000, 1234, 100, 0}, Arrays.copyOf(Game.highscoreValues, 4));

        Emulator.press(7);
        Emulator.screen(3);
        GameScene.totalScore = 0;
        Game.openResults();
        Emulator.screen(11);
    }
}
