/*
 * Saves settings, unlocks, the saved level and a high score through Game.saveSettings and
 * Game.submitScore. It then overwrites each of these fields in memory, calls Game.loadSavedGame,
 * and checks that every value came back from the record store. Setting firstRun to true before the
 * load and expecting false after it shows that the load found saved data. The second high score
 * slot must still read "---".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedStateTest {
    /** Job 13: settings, what is unlocked, the saved level and the high scores are read back from the record store. */
    @Test
    public void settingsLevelAndScoresSurviveARestart() throws Exception {
        Emulator.toMainMenu();
        Game.language = 4;
        Game.vibrationEnabled = true;
        Game.difficulty = 2;
        Game.hardModeUnlocked = true;
        Game.savedLevel = 5;
        Game.saveSettings();
        Game.submitScore("Sam", 4321);

        Game.language = -1;
        Game.vibrationEnabled = false;
        Game.difficulty = 0;
        Game.hardModeUnlocked = false;
        Game.savedLevel = -1;
        Game.highscoreNames[0] = "---";
        Game.highscoreValues[0] = 0;
        Game.firstRun = true;
        Game.loadSavedGame();

        assertFalse(Game.firstRun);
        assertEquals(4, Game.language);
        assertTrue(Game.vibrationEnabled);
        assertEquals(2, Game.difficulty);
        assertTrue(Game.hardModeUnlocked);
        assertEquals(5, Game.savedLevel);
        assertEquals("Sam", Game.highscoreNames[0]);
        assertEquals(4321, Game.highscoreValues[0]);
        assertEquals("---", Game.highscoreNames[1]);
    }
}
