/*
 * Walks the options screen. Choosing the difficulty entry (123) or the vibration entry (124) with
 * value -1 steps that setting, and each expected value is awaited in turn. It then picks language
 * 2 on screen 2 and checks that text 39 changed and that the options title shows the reloaded
 * text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class OptionsTest {
    private static void select(int action, int... expected) throws Exception {
        for (int value : expected) {
            Emulator.choose(action, -1);
            // Action 123 is read as Game.difficulty; any other action is read as the vibration
            // flag, mapped to 1 or 0.
            Emulator.waitFor("the setting " + value, () -> (action == 123 ? Game.difficulty : Game.vibrationEnabled ? 1 : 0) == value);
        }
    }

    /** Job 7: difficulty cycles (a third level only once unlocked), vibration toggles, a language reloads the texts and the screen shows them. */
    @Test
    public void difficultyCyclesVibrationTogglesLanguageReloadsTexts() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(4, 5);
        Emulator.screen(5);
        assertArrayEquals(new int[] {123, 124, 4}, MenuScreen.menuActions);
        assertEquals(0, Game.difficulty);
        select(123, 1, 0);
        Game.hardModeUnlocked = true;
        select(123, 1, 2, 0);
        assertFalse(Game.vibrationEnabled);
        select(124, 1, 0);

        String english = Game.getText(39);
        Emulator.choose(4, 2);
        Emulator.screen(2);
        Emulator.choose(112, 2);
        Emulator.screen(5);
        assertEquals(2, Game.language);
        assertNotEquals(english, Game.getText(39));
        assertEquals(Game.getText(39), ((String[]) Emulator.menu("titleLines"))[0]);
    }
}
