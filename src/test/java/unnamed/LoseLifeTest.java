/*
 * Drives stage 1 through the emulator, from the play menu and story screen to the point where
 * points have been scored. It then kills the player twice with GameScene.hurtPlayer. The first
 * death offers a continue, which must respawn the player at GameConfig.stageHealthMax[0] with one
 * life fewer. The second death is given up, which must lead to the name entry screen 9 with the
 * stage score carried into Game.score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a death offers continue (6) or give up (7); giving up a game with points asks for a name. */
public class LoseLifeTest {
    @Test
    public void deathOffersContinueWithFullHealthAndGivingUpLeadsToNameEntry() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(5);
        Emulator.waitFor("the play menu", () -> MenuScreen.screenId == 4);
        Emulator.press(5);
        Emulator.waitFor("the story", () -> MenuScreen.screenId == 16);
        Emulator.press(6);
        Emulator.waitFor("stage 1 to load", () -> Game.state == 2);
        Emulator.waitFor("stage 1 to play", () -> Game.state == 5 && GameScene.gameState == 0);
        assertEquals(1, Game.menuMode);
        assertEquals(3, Game.livesLeft);

        // The loop below presses fire until the score leaves zero; 15 seconds of wall-clock time
        // bound it, so a stage that never scores fails instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        Game.keyDown(4);
        try {
            while (GameScene.score == 0) {
                assertTrue("no points scored", System.currentTimeMillis() < end);
                Emulator.press(5);
            }
        } finally {
            // Released in finally so a failed assertion does not leave key 4 held for the steps
            // and tests that follow.
            Game.keyUp(4);
        }

        int full = GameConfig.stageHealthMax[0];
        int health = (Integer) Emulator.scene("playerHealth");
        GameScene.hurtPlayer(3);
        assertEquals(health - 3, Emulator.scene("playerHealth"));
        // More than the full stage health, so this hit kills whatever health is left after the
        // first one.
        GameScene.hurtPlayer(full + 1);
        Emulator.waitFor("the continue offer", () -> GameScene.gameState == 5);
        assertEquals(2, Game.livesLeft);

        Emulator.press(6);
        Emulator.waitFor("the respawn with full health", () -> (Integer) Emulator.scene("playerHealth") == full);
        int frame = Game.frameCount;
        // Ends after 40 frames or as soon as gameState leaves 0, so an early death or state change
        // does not make the wait time out.
        Emulator.waitFor("40 ticks", () -> Game.frameCount > frame + 40 || GameScene.gameState != 0);
        String afterContinue = "gameState " + GameScene.gameState + ", livesLeft " + Game.livesLeft;

        // The player is killed again only while still playing; otherwise the next wait looks for
        // the continue offer directly.
        if (GameScene.gameState == 0) {
            GameScene.hurtPlayer(full + 1);
        }
        Emulator.waitFor("the continue offer again", () -> GameScene.gameState == 5);
        // Taken before giving up, since Game.score must equal the stage score at the moment the
        // game ended.
        int score = GameScene.score;
        Emulator.press(7);
        assertEquals(4, GameScene.gameState);
        Emulator.waitFor("the game to end", () -> Game.state == 1 && !Game.screenChangePending);
        assertEquals(9, MenuScreen.screenId);
        assertEquals(score, Game.score);
        // checked last so that a failing continue still lets the give-up path run
        assertEquals("40 ticks after continue", "gameState 0, livesLeft 2", afterContinue);
    }
}
