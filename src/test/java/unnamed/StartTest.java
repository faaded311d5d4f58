/*
 * Starts the emulator and checks that it opens on menu screen 22 with firstRun set, then shows the
 * canvas and reaches main-menu state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunShowsWelcomeThenLanguageVibrationAndMainMenu() throws Exception {
        Emulator.start();
        assertEquals(22, MenuScreen.screenId);
        assertTrue(Game.firstRun);
        Emulator.waitFor("the canvas on the display", () -> Game.gameScreen.isShown());
        Emulator.toMainMenu();
        assertEquals(1, Game.state);
    }
}
