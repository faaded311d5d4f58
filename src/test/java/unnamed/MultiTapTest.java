/*
 * Checks multi-tap typing on the name entry screen. Each test starts from an emptied screen 9 and
 * presses keys one at a time, waiting after each press until MenuScreen.inputText holds the
 * expected text. Together the tests cover cycling one key through its characters, starting a new
 * letter with another key or after a pause, the case toggle and deleting.
 */
package unnamed;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Name entry (screen 9) types with multi-tap keys: MenuScreen.keyTable, the case toggle (9) and delete (21). */
public class MultiTapTest {
    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    @Before
    public void emptyNameEntry() throws Exception {
        MenuScreen.setScreen(9);
        // Waits until the screen change and its setup have finished, so the first key press
        // reaches a ready, empty entry and is not lost.
        Emulator.waitFor("an empty name entry", () -> MenuScreen.screenId == 9 && !Game.screenChangePending
                && !MenuScreen.initializing && MenuScreen.inputText.length() == 0);
    }

    private static void type(int key, String expected) throws Exception {
        Emulator.press(key);
        Emulator.waitFor("\"" + expected + "\" after key " + key, () -> MenuScreen.inputText.toString().equals(expected));
    }

    @Test
    public void sameKeyCyclesItsLettersThenItsDigitAndWraps() throws Exception {
        type(13, "a");
        type(13, "b");
        type(13, "c");
        type(13, "2");
        type(13, "a");
    }

    @Test
    public void anotherKeyOrThePauseStartsTheNextLetter() throws Exception {
        type(13, "a");
        type(14, "ad");
        Emulator.waitFor("the letter to be taken", () -> MenuScreen.newCharPending);
        type(14, "add");
    }

    @Test
    public void caseToggleSwitchesToTheUpperCaseLettersAndBack() throws Exception {
        Emulator.press(9);
        type(13, "A");
        Emulator.press(9);
        type(14, "Ad");
    }

    @Test
    public void deleteKeyRemovesTheLastLetter() throws Exception {
        type(13, "a");
        type(14, "ad");
        type(21, "a");
    }
}
