/*
 * Checks the rules of a stage by driving the emulator and by reaching into GameScene directly.
 * Private methods are called by name through reflection, and the scene's sprites are read and
 * changed. GameScene.tick is run by hand while the game is paused, so no frame of the running game
 * interferes. The class starts once at the main menu. play enters a stage through the level list
 * when the menus are up, or through Game.startLevel while a stage runs, so tests can follow each
 * other without going back to the menu. Tests that pause resume at their end, leaving a stage
 * playing for the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a stage rests on: its map, spawning, ground, the clear condition, the results and game over. */
public class StageRulesTest {
    @BeforeClass
    public static void mainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    /** From the main menu through the level list, else as the level list does (Game.startLevel). */
    private static void play(int n) throws Exception {
        // Game.state 1 means the menus are up; the main menu must be on screen before chooseLevel
        // can work through it.
        if (Game.state == 1) {
            Emulator.waitFor("the main menu", () -> MenuScreen.screenId == 3);
            Emulator.chooseLevel(n);
        } else {
            // The cast matches startLevel's byte parameter; stages 1 to 8 fit.
            Game.startLevel((byte) n);
        }
        Emulator.waitFor("stage " + n + " to load", () -> Game.state == 2);
        // Both waits are needed: seeing the load begin first keeps the second wait from passing on
        // the state 5 of the stage that was already running.
        Emulator.waitFor("stage " + n + " to play", () -> Game.state == 5 && GameScene.gameState == 0);
        assertEquals(n, Game.level);
    }

    private static void pause() throws Exception {
        Emulator.press(6);
        Emulator.waitFor("the pause menu", () -> Game.state == 3);
    }

    private static void resume() throws Exception {
        Emulator.press(7);
        Emulator.waitFor("play", () -> Game.state == 5);
    }

    /**
     * Uses the first declared method with the given name and argument count and invokes it as
     * static; the boxed arguments are unboxed by Method.invoke.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScene.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Counts active prisoners (kind 17) when prisoners is true, or every other active sprite when
     * it is false.
     */
    private static int count(boolean prisoners) {
        int n = 0;
        for (Sprite s : GameScene.sprites) {
            if (s.active && (s.kind == 17) == prisoners) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void everyStageMapLoadsWithItsColumnsActorsAndGround() throws Exception {
        // town_1, pier_1, bosssub, canyon_1, pier_2, town_2, canyon_2, ufoboss: columns, actors, last actor's kind
        int[][] maps = {{128, 14, 0}, {144, 16, 0}, {64, 5, 25}, {144, 14, 0}, {160, 17, 1}, {160, 15, 2}, {144, 13, 26}, {80, 6, 23}};
        // The stages run one after another: play(1) starts from the menu, and each later stage is
        // started over the running one.
        for (int n = 1; n <= 8; n++) {
            play(n);
            int[] map = maps[n - 1];
            int columns = (Integer) Emulator.scene("mapCols");
            int rows = (Integer) Emulator.scene("mapRows");
            int actors = (Integer) Emulator.scene("entryCount");
            String stage = "stage " + n;
            assertEquals(stage, map[0], columns);
            assertEquals(stage, 15, rows);
            assertEquals(stage, map[1], actors);
            // entryKinds is indexed by map entry, so actors - 1 is the last actor loaded from the
            // map.
            assertEquals(stage, map[2], ((byte[]) Emulator.scene("entryKinds"))[actors - 1]);
            for (int column : new int[] {0, columns - 1}) {
                // Bit 0x8000 must be set in the bottom row at the first and last column, and clear
                // in the row above it.
                assertNotEquals(stage, 0, (Integer) call("tileAt", column, rows - 1) & 0x8000);
                assertEquals(stage, 0, (Integer) call("tileAt", column, rows - 2) & 0x8000);
            }
            // A row just below the map answers exactly 0x8000, with no other bit set.
            assertEquals(stage, 0x8000, call("tileAt", 0, rows));
        }
    }

    @Test
    public void anActorSpawnsWhenTheCameraReachesItsColumn() throws Exception {
        play(1);
        pause();
        byte[] kinds = (byte[]) Emulator.scene("entryKinds");
        short[] columns = (short[]) Emulator.scene("entryColumns");
        int prisoner = 0;
        while (kinds[prisoner] != 17) {
            prisoner++;
        }
        // Columns are 16 px wide, so this puts the camera's right edge exactly on the prisoner's
        // column. Example: column 40 on a 240 px screen gives scrollX 400, and 400 + 240 = 640 =
        // 40 * 16; only one pixel more lets the actor spawn.
        Game.scrollX = columns[prisoner] * 16 - GameCanvas.screenWidth;
        call("spawnFromMap");
        assertFalse(GameScene.entrySpawned[prisoner]);
        assertEquals(0, count(true));
        Game.scrollX++;
        call("spawnFromMap");
        assertTrue(GameScene.entrySpawned[prisoner]);
        assertEquals(1, count(true));
        for (Sprite s : GameScene.sprites) {
            if (s.active && s.kind == kinds[prisoner]) {
                // The new actor starts at or beyond the camera's right edge, so it enters from off
                // screen.
                assertTrue("placed at the right edge: " + s.x, s.x >= Game.scrollX + GameCanvas.screenWidth);
            }
        }
        resume();
    }

    @Test
    public void thePlayerStandsOnTheBottomRowWhileWalking() throws Exception {
        play(1);
        int groundY = (Integer) Emulator.scene("groundY");
        // The check waits for the player to land on groundY first, so the ground offset below is
        // read while he stands on the bottom row.
        Emulator.waitFor("the player to land", () -> GameScene.player.y == groundY);
        assertEquals(0, call("getGroundOffsetAtPlayer"));
        int scroll = Game.scrollX;
        Game.keyDown(4);
        try {
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(30)) {
                assertEquals(groundY, GameScene.player.y);
                // -1 is the answer for a player off the ground, as the check after the walk shows
                // by lifting him 32 px.
                assertNotEquals(-1, call("getGroundOffsetAtPlayer"));
            }
        } finally {
            Game.keyUp(4);
        }
        assertTrue(Game.scrollX > scroll);
        pause();
        // Changed only while paused, so no tick moves him before the ground check runs; he is put
        // back before resuming.
        GameScene.player.y = groundY - 32;
        assertEquals(-1, call("getGroundOffsetAtPlayer"));
        GameScene.player.y = groundY;
        resume();
    }

    @Test
    public void upLiftsThePlayerOffTheGroundAndItLandsAgain() throws Exception {
        play(1);
        int groundY = (Integer) Emulator.scene("groundY");
        Emulator.waitFor("the player to land", () -> GameScene.player.y == groundY);
        Emulator.press(1);
        Emulator.waitFor("the player to rise", () -> GameScene.player.y < groundY - 24);
        Emulator.waitFor("the landing", () -> GameScene.player.y == groundY && GameScene.player.actionState == 0);
    }

    /** Down crouches and halves the walking pace (the camera's step); down again stands up. */
    @Test
    public void downCrouchesAtHalfPaceAndDownAgainStandsUp() throws Exception {
        play(1);
        Game.keyDown(4);
        try {
            int[] paces = new int[2];
            for (int crouched = 0; crouched < 2; crouched++) {
                if (crouched == 1) {
                    // Key 2 toggles crouching; the assertion right after the press expects the
                    // toggle to have taken effect already.
                    Emulator.press(2);
                    assertTrue(GameScene.player.crouching);
                }
                Emulator.waitFor("the camera to follow", () -> Game.scrollX > 0);
                int scroll = Game.scrollX;
                int frame = Game.frameCount;
                Emulator.waitFor("twenty ticks", () -> Game.frameCount >= frame + 20);
                // The pace is scroll pixels per frame over at least 20 frames, rounded; for
                // example, 126 px over 21 frames gives 6.
                paces[crouched] = Math.round((Game.scrollX - scroll) / (float) (Game.frameCount - frame));
            }
            assertEquals("standing, crouched", "6, 3", paces[0] + ", " + paces[1]);
            Emulator.press(2);
            assertFalse(GameScene.player.crouching);
        } finally {
            Game.keyUp(4);
        }
    }

    @Test
    public void aGrenadeThrownLeftBouncesOnToTheLeft() throws Exception {
        play(1);
        Sprite[] shots = (Sprite[]) Emulator.scene("shotPool");
        // Key 3 turns the player to face left.
        Emulator.press(3);
        assertTrue(GameScene.player.facingLeft);
        // room on the left for the throw
        GameScene.player.setX(GameCanvas.screenWidth - 32);
        // The throw key 18 is pressed only once Game.frameCount has passed the throw's delay,
        // GameConfig.fireDelays[8].
        Emulator.waitFor("the throw's delay", () -> Game.frameCount > GameConfig.fireDelays[8]);
        Emulator.press(18);
        Emulator.waitFor("the bounce", () -> {
            for (Sprite s : shots) {
                // A grenade (kind 8) with stepCount above 0 has bounced; its x speed must still
                // point left.
                if (s.active && s.kind == 8 && s.stepCount > 0) {
                    assertTrue("x speed after the bounce " + s.velocity[0], s.velocity[0] < 0);
                    return true;
                }
            }
            return false;
        });
    }

    /** A compound boss needs slots for its parts too: with too few free it does not spawn (and does not throw). */
    @Test
    public void aCompoundActorWaitsForSlotsForItsParts() throws Exception {
        play(1);
        pause();
        // Collects the free sprite slots; all but the first two are then filled, which leaves too
        // few for the sub's body and parts.
        List<Sprite> free = new ArrayList<>();
        for (Sprite s : GameScene.sprites) {
            if (!s.active) {
                free.add(s);
            }
        }
        // subList is a view of free, so filled holds every free slot after the first two.
        List<Sprite> filled = free.subList(2, free.size());
        for (Sprite s : filled) {
            s.active = true;
        }
        try {
            // spawnActor for kind 25, the sub of level 3, must return -1; the call runs while
            // paused, so no tick uses the filled slots.
            assertEquals(-1, call("spawnActor", 0, 25, 0, 0));
            assertFalse("a part spawned", free.get(0).active || free.get(1).active);
        } finally {
            // Emptied again in finally, so the scene's slots are restored even when an assertion
            // fails.
            for (Sprite s : filled) {
                s.active = false;
            }
        }
        resume();
    }

    /** The laser (weapon 5, as item kind 4 hands it out) is a beam: it hits a soldier well in front, not only at the muzzle. */
    @Test
    public void theLaserHitsASoldierWellInFrontOfThePlayer() throws Exception {
        play(1);
        Sprite[] soldier = new Sprite[1];
        Game.keyDown(4);
        try {
            // Keeps an active kind 0 sprite that is more than 80 px ahead of the player and still
            // on screen; if there are several, the last one in the array wins.
            Emulator.waitFor("a soldier ahead", () -> {
                for (Sprite s : GameScene.sprites) {
                    if (s.active && s.kind == 0 && s.getX() - GameScene.player.getX() > 80 && s.getX() < GameCanvas.screenWidth) {
                        soldier[0] = s;
                    }
                }
                return soldier[0] != null;
            });
        } finally {
            Game.keyUp(4);
        }
        // Weapon and ammo are set after the walk stops, so the laser is fired from where the
        // soldier was found.
        GameScene.heldWeapon = 5;
        GameScene.weaponAmmo = 200;
        // Only the low byte of health is compared, because the field carries other bits above it.
        int health = soldier[0].health & 255;
        Game.keyDown(5);
        try {
            // A change in health or the soldier's release both count as a hit.
            Emulator.waitFor("the hit", () -> (soldier[0].health & 255) != health || !soldier[0].active);
        } finally {
            Game.keyUp(5);
        }
        int distance = soldier[0].getX() - GameScene.player.getX();
        // Measured after the hit; a distance above 40 px shows that the beam reached past the
        // muzzle.
        assertTrue("hit at " + distance + " px", distance > 40);
    }

    /** The sub's cannon beam (effect 23, as the sub fires it) hurts the player where its line crosses him, not elsewhere in its box. */
    @Test
    public void theSubsBeamHurtsWhereItsLineCrossesThePlayer() throws Exception {
        play(3);
        int groundY = (Integer) Emulator.scene("groundY");
        Emulator.waitFor("the player to land", () -> GameScene.player.y == groundY);
        pause();
        // Releasing every active actor leaves only the test's beams able to hurt the player.
        for (int k = 0; k < GameScene.sprites.length; k++) {
            if (GameScene.sprites[k].active) {
                call("releaseActor", k);
            }
        }
        int health = (Integer) Emulator.scene("playerHealth");
        // up and right at 45 degrees from 10 px below the feet: from 100 px left the line passes
        // behind him, from 26 px left it crosses his middle
        for (int left : new int[] {100, 26}) {
            // A velocity of (150, -150) in fixed point is up and right at 45 degrees, starting 10
            // px below the player's y.
            call("spawnShot", 23, GameScene.player.getX() - left, GameScene.player.getY() + 10, MathUtil.toFixed(150), -MathUtil.toFixed(150), false);
            for (int i = 0; i < 3; i++) {
                // Three hand-run ticks per shot while paused, so each beam travels the same known
                // distance.
                GameScene.tick();
            }
            int now = (Integer) Emulator.scene("playerHealth");
            // From 100 px away the health must be unchanged; from 26 px it must have dropped.
            assertTrue("from " + left + " px left: health " + health + " -> " + now, left == 100 ? now == health : now < health);
            // the player meets one shot a tick, the first beam only
            for (Sprite shot : (Sprite[]) Emulator.scene("shotPool")) {
                shot.active = false;
            }
        }
        resume();
    }

    /** Level 3's boss, the sub with its two parts, comes up in front of the player and moves; its end clears the level. */
    @Test
    public void theSubComesOnScreenMovesAndItsEndClearsItsLevel() throws Exception {
        play(3);
        Field health = GameScene.class.getDeclaredField("playerHealth");
        health.setAccessible(true);
        Set<Integer> subX = new HashSet<>();
        Game.keyDown(4);
        try {
            for (long end = System.currentTimeMillis() + 60000; GameScene.gameState == 0; Emulator.press(5)) {
                assertTrue("level 3 not cleared, sub at " + subX, System.currentTimeMillis() < end);
                // Refilling health on every pass keeps the player alive, so the run ends only with
                // the clear or the timeout.
                health.setInt(null, GameConfig.stageHealthMax[0]);
                for (Sprite s : GameScene.sprites) {
                    // subX.add succeeds only for a new x, so the low byte of the sub's health is
                    // cut to 5 once the sub has been seen at a third distinct on-screen position.
                    if (s.active && s.kind == 25 && s.getX() >= 0 && s.getX() < GameCanvas.screenWidth && subX.add(s.x) && subX.size() == 3) {
                        // health is the low byte: a few more hits end it
                        s.health = s.health & -256 | 5;
                    }
                }
            }
        } finally {
            Game.keyUp(4);
        }
        assertTrue("the sub on screen at " + subX, subX.size() >= 3);
        assertEquals(9, GameScene.gameState);
        // No actor may remain once the sub's end has cleared the level.
        assertEquals(0, GameScene.activeActorCount);
    }

    @Test
    public void theStageClearsOnlyNearItsEndWithOnlyPrisonersLeft() throws Exception {
        play(1);
        pause();
        // near is half a screen width before boundaryX; at near the stage may clear, at near - 1
        // it must not.
        int near = (Integer) Emulator.scene("boundaryX") - (GameCanvas.screenWidth >> 1);
        // With the camera at its maximum every remaining map actor spawns, so both prisoners and
        // other actors are present.
        Game.scrollX = (Integer) Emulator.scene("maxScrollX");
        call("spawnFromMap");
        assertTrue(count(false) > 0 && count(true) > 0);
        GameScene.player.x = near;
        GameScene.tick();
        assertEquals("particlePool left", 0, GameScene.gameState);
        // Releases every actor but the prisoners, leaving only kind 17 as the clear requires.
        for (int k = 0; k < GameScene.sprites.length; k++) {
            if (GameScene.sprites[k].active && GameScene.sprites[k].kind != 17) {
                call("releaseActor", k);
            }
        }
        GameScene.player.x = near - 1;
        GameScene.tick();
        assertEquals("too far from the end", 0, GameScene.gameState);
        GameScene.player.x = near;
        GameScene.tick();
        assertEquals(9, GameScene.gameState);
        resume();
    }

    /** Sets up the results panel of the current stage and waits until it has been drawn. */
    private static void showResults(int score, int freed, int bossItems) throws Exception {
        pause();
        GameScene.score = score;
        GameScene.prisonersFreed = freed;
        GameScene.bossItems = bossItems;
        // Restarted at 0 so the panel's count-up and the 3-second rule start from the resume.
        Game.timers[6] = 0;
        // Set while paused, so the results panel starts only once play resumes.
        GameScene.gameState = 2;
        resume();
        Emulator.waitFor("the results panel", () -> Game.timers[6] > 500);
        // resultPrisonerIndex must point at an active prisoner sprite, which the panel shows as
        // its icon.
        Sprite icon = GameScene.sprites[GameScene.resultPrisonerIndex];
        assertTrue("the freed prisoners' icon on the results of stage " + Game.level, icon.active && icon.kind == 17);
    }

    @Test
    public void resultsTotalIsScorePlusPrisonerAndBossItemBonusesAfterThreeSeconds() throws Exception {
        play(1);
        // Difficulty 1 selects the rescue bonus used below; it is reset in finally so later tests
        // play at 0.
        Game.difficulty = 1;
        try {
            showResults(1200, 3, 2);
            // Fire before 3000 ms on the panel is ignored, so the level stays 1.
            Emulator.press(5);
            assertEquals("fire before 3 s", 1, Game.level);
            Emulator.waitFor("3 s", () -> Game.timers[6] > 3000);
            Emulator.press(5);
            Emulator.waitFor("stage 2", () -> Game.level == 2);
            // 1200 + 1500 * 3 + 500 * 2 = 6700: at difficulty 1 each freed prisoner is worth 1500
            // and each boss item 500.
            assertEquals(1200 + 1500 * 3 + 500 * 2, Game.score);
            Emulator.waitFor("stage 2 to load", () -> Game.state == 2);
            Emulator.waitFor("stage 2 to play", () -> Game.state == 5 && GameScene.gameState == 0);
            assertEquals(Game.score, GameScene.score);
            // A second panel on stage 2 checks that the prisoner icon is set up again for a new
            // stage.
            showResults(0, 1, 0);
        } finally {
            Game.difficulty = 0;
        }
    }

    @Test
    public void withNoLivesLeftASingleLevelEndsInTheMainMenu() throws Exception {
        play(1);
        // With no lives left, the death must go straight to game over (4) without the continue
        // offer (5).
        Game.livesLeft = 0;
        GameScene.hurtPlayer(GameConfig.stageHealthMax[0] + 1);
        boolean[] offered = {false};
        Emulator.waitFor("game over", () -> {
            // offered records whether state 5 appeared at any poll before game over was reached.
            offered[0] |= GameScene.gameState == 5;
            return GameScene.gameState == 4;
        });
        assertFalse("continue offered with no life left", offered[0]);
        Emulator.waitFor("the menu", () -> Game.state == 1 && !Game.screenChangePending);
        assertEquals(3, MenuScreen.screenId);
    }
}
