/*
 * Plays stage 1 end to end from the level list. It records which Game.loadStep values appear while
 * Game.state is 2, and walks with key 4 held until the camera scrolls. It fires until a shot of
 * the held weapon flies right, and keeps firing until the stage clears, within 45 seconds. It then
 * waits for the results to count up and checks that moving on to stage 2 carries the total of
 * score, rescue bonus and boss-item bonus into both Game.score and GameScene.score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 4: a stage from the level list loads in steps, plays, is cleared and leads to the next. */
public class PlayStageTest {
    @Test
    public void levelOneFromTheLevelListPlaysClearsAndGoesOnToLevelTwoWithTheTotal() throws Exception {
        Emulator.toMainMenu();
        Emulator.chooseLevel(1);
        // A set, because the same load step is seen over many polls; at least three distinct steps
        // must appear.
        Set<Integer> steps = new HashSet<>();
        Emulator.waitFor("the stage to load", () -> {
            if (Game.state == 2) {
                steps.add(Game.loadStep);
            }
            return Game.state == 5;
        });
        assertTrue("load steps seen: " + steps, steps.size() >= 3);
        assertTrue("progress " + Game.loadProgress, Game.loadProgress >= 90 && Game.loadProgress <= 100);
        assertEquals(1, Game.level);
        assertEquals(0, GameScene.gameState);

        Sprite[] shots = (Sprite[]) Emulator.scene("shotPool");
        Game.keyDown(4);
        try {
            Emulator.waitFor("the camera to follow", () -> Game.scrollX > 0);
            Game.keyDown(5);
            Emulator.waitFor("a shot", () -> {
                for (Sprite s : shots) {
                    // velocity[0] > 0 picks a shot moving right, the direction in which the held
                    // key scrolls the camera.
                    if (s.active && s.kind == GameScene.heldWeapon && s.velocity[0] > 0) {
                        return true;
                    }
                }
                return false;
            });
            Game.keyUp(5);
            Emulator.waitFor("an enemy from the map", () -> GameScene.activeActorCount > 0);
            long end = System.currentTimeMillis() + 45000;
            while (GameScene.gameState == 0) {
                assertTrue("stage 1 not cleared, scrollX " + Game.scrollX, System.currentTimeMillis() < end);
                Game.keyDown(5);
                Thread.sleep(100);
                Game.keyUp(5);
                Thread.sleep(100);
            }
        } finally {
            Game.keyUp(4);
            Game.keyUp(5);
        }
        assertEquals(9, GameScene.gameState);
        Emulator.waitFor("the results panel", () -> GameScene.gameState == 2 && GameScene.resultItemIndex >= 0);
        assertTrue("prisoners freed", GameScene.prisonersFreed > 0);

        // Game.timers[6] counts the results panel's time; fire is only taken once it passes 3000.
        Emulator.waitFor("the results to count up", () -> Game.timers[6] > 3000);
        // Example: a score of 1200, 3 prisoners at a rescue score of 1500 and 2 boss items give
        // 1200 + 4500 + 1000 = 6700.
        int total = GameScene.score + GameConfig.rescueScores[Game.difficulty] * GameScene.prisonersFreed + 500 * GameScene.bossItems;
        Emulator.press(5);
        Emulator.waitFor("stage 2", () -> Game.level == 2);
        assertEquals(total, Game.score);
        Emulator.waitFor("stage 2 to load", () -> Game.state == 2);
        Emulator.waitFor("stage 2 to play", () -> Game.state == 5);
        assertEquals(total, GameScene.score);
        assertEquals(144, Emulator.scene("mapCols"));
    }
}
