/*
 * Runs one level of a side-scrolling shooter as static routines over shared static state. loadStep
 * is called once per Game.loadStep value from 3 to 15. Those calls read the stage images, the .lvl
 * map and the sprites the map needs, and build the fixed pools of 25 actors, 10 shots, 20
 * particles and 4 pickups. startStage or resetLevel then place the player and spawn the first map
 * entries. Each frame, tick dispatches on gameState and, during play, spawns entries, reads input,
 * moves everything and scrolls the camera, while paint copies the wrapping tile buffer and draws
 * sprites, HUD and messages over it. Actor x and y hold world pixels while getX and getY are
 * screen positions, so tile lookups add Game.scrollX and Game.scrollY back, and releaseResources
 * drops all of it again.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;


public final class GameScene
   {
    /**
     * Chooses StageData.playerFidgetFrames over playerStandFrames for the idle pose in
     * currentFrame. updatePlayer turns it on after a random idle wait and off again after a
     * shorter random wait, and any return to the standing pose clears it.
     */
    public static boolean fidgeting = false;

    /**
     * Game.currentTime at the last fidget toggle or pose reset. Both idle waits in updatePlayer
     * are measured from this moment, so resetting it restarts the wait.
     */
    public static long idleToggleTime;

    /**
     * Number of tile columns a full layer redraw covers, screenWidth / 16 + 2; paintLayer draws
     * one column more than this per row. A 176-pixel screen gives 11 + 2 = 13.
     */
    public static int visibleColumns;

    /**
     * Per map layer, the tile column last drawn into backdropImage. paintLayer compares it with
     * the current column to find out whether scrolling uncovered a new one, and a full redraw
     * resets it to 0. There are 25 entries, so a map with more layers would index past the end.
     */
    public static int[] drawnColumns = new int[25];

    /**
     * 0 when no weapon is held, otherwise a pickup kind plus one. It indexes
     * GameConfig.fireDelays, is passed as the shot type to spawnShot by updateShooting, and
     * selects the HUD icon frame heldWeapon + 1.
     */
    public static int heldWeapon;

    /**
     * Score of the current attempt. resetLevel and startStage copy it from Game.score, and kills,
     * melee hits, destroyed blocks and point pickups add to it.
     */
    public static int score;

    /**
     * Shots left for heldWeapon. spawnOwnedShot takes one per counted player shot and falls back
     * to no weapon when it reaches 0; pickups of the same kind add to it up to
     * GameConfig.pickupLimits.
     */
    public static int weaponAmmo;

    /**
     * Four-slot result of setDirection: x sign, y sign, a heading index 0 to 4, and 1 when the
     * target is to the left. Many routines share it, so each caller must read the slots it needs
     * right after its own setDirection call.
     */
    public static final int[] directionScratch = {0,0,0,0};

    /**
     * Scene substate read by tick, paint, updateState and drawMessage. 0 is play, 2 the results
     * panel, 4 and 9 countdowns on Game.timers[3], and 5 the wait for a key after a life has been
     * spent.
     */
    public static int gameState;

    /**
     * Number of map entries of kind 17, counted on every reset. drawHud draws one marker per entry
     * and drawResults adds a row for them only when it is above zero.
     */
    public static int prisonerCount;

    /**
     * Kind 17 actors freed in this attempt, counted by defeatActor. The results multiply it by
     * GameConfig.rescueScores for the current difficulty, and respawnPlayer sets it back to 0.
     */
    public static int prisonersFreed;

    /**
     * Number of kind 27 items collected, each worth 500 in the results. Only startStage clears it,
     * so resetLevel alone keeps the count.
     */
    public static int bossItems;

    /**
     * Score handed on when the scene ends; updateState adds the prisoner and item bonuses to it
     * when the results are confirmed.
     */
    public static int totalScore;

    /**
     * While set, hurtPlayer ignores all damage. respawnPlayer sets it and updatePlayer2 clears it
     * once Game.frameCount reaches invulnerableUntil.
     */
    public static boolean isInvulnerable;

    /**
     * -1 while no spawn group is active, -2 for the one tick after a group finishes, otherwise the
     * world x of the entry that opened the group. While it is not -1 the camera does not scroll
     * and the player is kept 48 pixels from the right edge.
     */
    public static int scrollLockX;

    public static boolean stateFlag;

    /**
     * Pose family used by currentFrame: 0 standing, 1 running and 2 crouching. Value 7 makes
     * updatePlayer2 ignore platform ground so only groundY stops a fall.
     */
    public static int playerPose;

    /**
     * Action layered on the pose, read by currentFrame and updateShooting: 0 none, 1 melee, 2
     * upward shot, 3 grenade throw, 4 downward shot, 5 forward shot, 6 hurt, 7 death and 8
     * diagonal shot.
     */
    public static int actionMode;

    /**
     * Frame counter of the current pose; updatePlayer advances it each tick and wraps it with
     * poseFrame %= poseLength once the pose is chosen.
     */
    public static int poseFrame;

    /**
     * Frame count of the current pose: 4 standing, 5 running and 3 crouching, as set in
     * updatePlayer.
     */
    public static int poseLength;

    /**
     * Frame counter of the running action, used as the index into the action tables in
     * currentFrame, so it must stay below actionLength.
     */
    public static int actionFrame;

    /**
     * Frame count of the running action, or 0 when none runs. Shots and throws use 3 to 5, hurt
     * and death the lengths of their StageData tables.
     */
    public static int actionLength;

    /**
     * The actionFrame at which updateShooting fires, half of actionLength for shots, so 2 for a
     * 4-frame shot. It becomes -1 when the action ends, which no frame can match.
     */
    public static int animLength;

    /**
     * The player sprite, created in loadStep 15 with three entries in frames, each treated as a
     * separate hit box by the overlap tests.
     */
    public static Sprite player;

    /**
     * Actor pool of 25 slots rebuilt by loadStep 15. The loops over it assume all 25 slots are
     * non-null, and compound actors keep their parts in further slots of the same pool.
     */
    public static Sprite[] sprites;

    /**
     * Number of actors counted as alive, parts of compound actors included. spawnActor adds one
     * per spawn, releaseActor removes one, and compound deaths subtract their parts.
     */
    public static int activeActorCount;

    /**
     * Per map entry, whether it has already spawned in this attempt; resetLevel and loadStep 15
     * clear it.
     */
    public static boolean[] entrySpawned;

    /**
     * Index of the first map entry spawnFromMap still has to consider. Entries are read in file
     * order, so the map must list them by position and group.
     */
    public static int nextEntry = 0;

    /**
     * Group number, entryGroups minus one, of the group now spawning, or -1 when entries spawn by
     * position alone.
     */
    public static int selectedIndex = -1;

    /**
     * Set once spawnFromMap has met an entry of another group or run out of entries.
     * updateSpawnState releases the scroll lock only after it is set.
     */
    private static boolean groupSpawned = false;

    public static int lastKey = -1;

    public static int bonusIndex = -1;

    /**
     * Shared generator behind randomInt.
     */
    private static final Random random = new Random();

    /**
     * Off-screen tile buffer one 16-pixel column wider than the screen rounded up to whole tiles.
     * paintLayer draws map columns into it at their world x modulo its width, and paint shows it
     * in two pieces around that seam.
     */
    private static Image backdropImage;

    private static char[] charBuffer;

    private static int nextGroupFrame;

    /**
     * One sprite per block record of the map, built by initEntities; null when the map has no
     * blocks.
     */
    private static Sprite[] blocks;

    /**
     * Twenty particle sprites for explosions, smoke, impacts and debris, claimed by emitParticle
     * from the top slot down.
     */
    private static Sprite[] particlePool;

    /**
     * Ten shot sprites in fixed-point world coordinates shared by the player and every enemy.
     * Layer 0 marks the player's counted shots and layer 1 the enemies' shots, which decides whom
     * each one can hit.
     */
    private static Sprite[] shotPool;

    /**
     * Four pickup sprites, claimed by spawnPickup and moved and collected by updatePickups.
     */
    private static Sprite[] pickupPool;

    /**
     * Top y of the weapon panel in the HUD, set to 1 by initLayout.
     */
    private static int barY;

    /**
     * Left x of the 92-pixel weapon panel at the right of the HUD, set by initLayout.
     */
    private static int boardX;

    private static int keyCount2;

    /**
     * -1 while the player is alive. hurtPlayer sets it to 1 on a fatal hit, and updatePlayer2
     * counts it up until the lives logic takes over; respawnPlayer and resetLevel set it back to
     * -1.
     */
    private static int deathTicks;

    /**
     * Horizontal step in pixels after a successful tryScroll, 6 standing and 3 crouching; it also
     * sets the camera scroll speed when moving right.
     */
    private static int walkStep;

    /**
     * Counts ticks of a burst from weapon 1; updateShooting fires on every multiple of 4 and ends
     * the burst at 20.
     */
    public static int burstTick;

    /**
     * Number of map layers read from the .lvl file; mapTiles holds this many mapCols by mapRows
     * grids one after another.
     */
    private static int layerCount;

    /**
     * Horizontal offset of the top strip image in 8.8 fixed point, kept within one image width by
     * tick and read by paintBackground.
     */
    private static int scrollX;

    /**
     * Horizontal offset of the bottom strip image in 8.8 fixed point, updated by tick in the same
     * way as scrollX and read by paintBackground.
     */
    private static int scrollY;

    /**
     * Per-tick movement of the top strip in 8.8 fixed point, read from the level file; 0 ties the
     * strip to half the camera speed instead.
     */
    private static int topStripDrift;

    /**
     * Many player steps in updatePlayer, updatePlayer2, currentFrame and respawnPlayer run only
     * while this is 0.
     */
    private static int phase;

    /**
     * Highest screen y the player may reach, a quarter of the view height below the top margin;
     * updatePlayer pushes the player back down to it.
     */
    private static int cameraMinY;

    /**
     * Largest Game.scrollY, the map height minus the screen height. resetLevel starts the camera
     * there, so a new level shows the bottom of the map.
     */
    public static int maxScrollY;

    /**
     * Map height in tiles, read from the level file.
     */
    private static int mapRows;

    /**
     * Vertical camera base that updatePlayer shifts with each vertical adjustment of the player.
     */
    private static int cameraY3;

    /**
     * Map width in tiles, read from the level file.
     */
    private static int mapCols;

    /**
     * Frame number at which invulnerability ends, -1 after resetLevel. updatePlayer2 compares it
     * with Game.frameCount.
     */
    private static int invulnerableUntil;

    /**
     * Lowest world y a sprite may reach, one tile above the bottom of the map. Player falls,
     * pickups, actors and grenades are clamped to it.
     */
    private static int groundY;

    /**
     * Tile rows a full layer redraw covers, the view height / 16 + 2.
     */
    private static int visibleRows;

    /**
     * Largest Game.scrollX: the map width less two tiles, less the screen width.
     */
    private static int maxScrollX;

    private static int scrollLimit;

    /**
     * Game.frameCount of the player's last shot or throw; the fire delays count from it.
     */
    private static int lastShotFrame;

    /**
     * Per-tick movement of the bottom strip in 8.8 fixed point, read from the level file; 0 ties
     * it to half the camera speed.
     */
    private static int bottomStripDrift;

    /**
     * Pixels the player rises per jump tick. loadStep 14 sets it to percentOf(1000) / 100 = 800 /
     * 100 = 8.
     */
    private static int jumpSpeed;

    /**
     * Start x of the player, 64 after loadLevel, and the x past which walking moves the camera
     * instead.
     */
    private static int playerLeftBound;

    private static int spawnTickA;

    private static int spawnTickB;

    private static int startY;

    /**
     * Current health of the player, set to playerHealthMax on stage load and respawn and lowered
     * by hurtPlayer down to 0.
     */
    private static int playerHealth;

    /**
     * Map width in pixels. Once the player is within half a screen of it, tick ends the stage when
     * no actors except kind 17 remain.
     */
    private static int boundaryX;

    private static int bonusScore;

    /**
     * Grenades left; a throw uses one, and pickup kind 5 adds pickupAmounts[5] up to
     * pickupLimits[5].
     */
    private static int grenadeCount;

    private static int spawnX;

    private static int spawnY;

    private static int spawnTimer;

    private static int spawnInterval;

    private static int spawnCount;

    private static int moveStep;

    /**
     * True while the screen shake runs; paint then translates by baseTranslateX and
     * baseTranslateY, and updatePlayer stops the camera following the player down.
     */
    private static boolean shaking = false;

    private static int levelTimer;

    private static int checkpointIndex;

    /**
     * Zero-based stage number, Game.level - 1, indexing StageData.stageLayouts and
     * GameConfig.stageHealthMax.
     */
    private static int levelIndex;

    /**
     * Vertical strip of 16x16 tiles; tile number n is drawn from source y (n - 1) * 16, and 0 is
     * left empty.
     */
    private static Image tileSheet;

    /**
     * Top parallax strip, or null when the stage layout names none.
     */
    private static Image topImage;

    /**
     * Bottom parallax strip, or null when the stage layout names none.
     */
    private static Image bottomStrip;

    /**
     * Width of the top strip; tick and paintBackground wrap scrollX by it, and 0 disables both
     * strips.
     */
    private static int topImageWidth;

    /**
     * Width of the bottom strip, 0 when none is loaded.
     */
    private static int bottomImageWidth;

    /**
     * Height of the top strip, 0 when none is loaded; it sets the vertical camera base in
     * loadLevelImages.
     */
    private static int topImageHeight;

    /**
     * Set when stageLayouts column 3 holds a negative id; paintBackground then skips drawing the
     * bottom strip.
     */
    private static boolean flipBottomImage;


    /**
     * Number of spawn entries, read as an unsigned byte, so at most 255.
     */
    private static int entryCount;

    /**
     * Actor kind per entry. Kinds 0 to 3 and the other kinds listed in loadLevel are kept;
     * anything else is stored as 0.
     */
    private static byte[] entryKinds;

    /**
     * Entry x in tiles, 0 to 255; spawnFromMap multiplies it by 16.
     */
    private static short[] entryColumns;

    /**
     * Entry y in tiles, with 2 added by loadLevel for some kinds.
     */
    private static short[] entryRows;

    /**
     * Group number per entry, 0 for none. Grouped entries lock the scroll until the whole group
     * has spawned and been dealt with.
     */
    private static byte[] entryGroups;

    /**
     * Seconds after a group starts before this entry may spawn, compared in milliseconds with
     * Game.timers[5].
     */
    private static byte[] entrySeconds;

    /**
     * Largest activeActorCount at which this grouped entry may still spawn; 127 when the entry
     * uses a delay instead.
     */
    private static byte[] entryActorCaps;

    /**
     * True to spawn at the right screen edge facing left, false at the left edge facing right.
     */
    private static boolean[] entryFromRight;

    /**
     * Item per entry, handed to the spawned actor as its dropItem.
     */
    private static byte[] entryItems;

    /**
     * Number of block records, read as an unsigned byte.
     */
    private static int blockCount;

    /**
     * Sprite number of each block, added to 30 to pick one of the stage's extra sprite sets.
     */
    private static byte[] blockSprites;

    /**
     * Tile column of each block. Being a byte, columns above 127 are read back with & 255.
     */
    private static byte[] blockColumns;

    /**
     * Tile row of each block.
     */
    private static byte[] blockRows;

    /**
     * Block behaviour bits: 1 blocks walking in canStep, 2 stops a jump in isFloorClear, 4 is
     * ground for getGroundOffset, and 8 can be shot in updateEntities.
     */
    private static byte[] blockFlags;

    /**
     * Horizontal shake offset applied by paint while shaking; updateShake sets it each tick.
     */
    private static int baseTranslateX = 0;

    /**
     * Vertical shake offset applied by paint while shaking.
     */
    private static int baseTranslateY = 0;

    /**
     * Each array is walked downward from a fixed last index (3, blockCount - 1, 19, 9 and 24), so
     * every array must hold a non-null element at each of those indices. Any exception ends the
     * whole release at that point and skips every later step, including Game.freeResources.
     */
    public static final void releaseResources() {
        // The whole release runs inside one try so that a failed step cannot throw out of the
        // scene change.
        try {
            int i;

            // Pools are released from their last fixed index downward, and each slot is nulled
            // before the array itself.
            if (pickupPool != null) {
                for (int index = 3; index >= 0; --index) {
                    pickupPool[index].release();
                    pickupPool[index] = null;
                }
                pickupPool = null;
            }

            if (blocks != null) {
                i = blockCount - 1;
                while (i >= 0) {
                    blocks[i].release();
                    blocks[i] = null;
                    --i;
                }
                blocks = null;
            }

            if (particlePool != null) {
                i = 19;
                while (i >= 0) {
                    particlePool[i].release();
                    particlePool[i] = null;
                    --i;
                }
                particlePool = null;
            }

            if (shotPool != null) {
                for (int index = 9; index >= 0; --index) {
                    shotPool[index].release();
                    shotPool[index] = null;
                }
                shotPool = null;
            }

            if (sprites != null) {
                i = 24;
                while (i >= 0) {
                    sprites[i].release();
                    sprites[i] = null;
                    --i;
                }
                sprites = null;
            }

            // These ids match those loadPhaseSprites passes to Game.loadSprite and the bullet and
            // player ids, so the images loaded for the stage are dropped here.
            Sprite.unload(22);
            Sprite.unload(21);
            Sprite.unload(16);
            Sprite.unload(10);
            Sprite.unload(23);
            Sprite.unload(12);
            Sprite.unload(11);
            Sprite.unload(9);
            Sprite.unload(5);
            Sprite.unload(36);
            Sprite.unload(25);
            Sprite.unload(29);
            Sprite.unload(28);
            Sprite.unload(27);
            Sprite.unload(4);

            // Ids 30 to 36 hold the stage's extra sprite sets that loadPhaseSprites numbers from
            // 30 upward.
            for (int index = 6; index >= 0; --index) {
                Sprite.unload(30 + index);
            }

            Sprite.unload(13);
            Sprite.unload(8);
            Sprite.unload(2);
            Sprite.unload(15);

            // Dropping the map arrays lets the next loadLevel allocate fresh ones sized for its
            // own entries and blocks.
            blockFlags = null;
            blockRows = null;
            blockColumns = null;
            blockSprites = null;
            entryItems = null;
            entryFromRight = null;
            entrySpawned = null;
            entryActorCaps = null;
            entrySeconds = null;
            entryGroups = null;
            entryRows = null;
            entryColumns = null;
            entryKinds = null;
            mapTiles = null;
            tileSheet = null;
            bottomStrip = null;
            topImage = null;

            // The player is released last, after every pool that could refer to it.
            if (player != null) {
                player.release();
                player = null;
            }

            // Game.freeResources runs only when every earlier step succeeded.
            Game.freeResources();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the parallax strips named in stageLayouts columns 2 and 3, where -1 means none, and
     * stores their sizes for the per-tick strip scrolling and for loadLevel, which places the
     * strips using the image heights.
     */
    private static final void loadLevelImages() {
        short layer;
        int phaseTotal;

        int mapIndex = levelIndex;

        // Without a top strip its width and height stay 0, which paintBackground and tick treat as
        // a plain colour fill with no strips at all.
        if ((layer = StageData.stageLayouts[mapIndex][2]) != -1) {
            topImage = ResourceLoader.loadSplitImage(StageData.stageNames[layer] + ".png", null);
            topImageWidth = topImage.getWidth();
            phaseTotal = topImage.getHeight();
        } else {
            topImageWidth = 0;
            phaseTotal = 0;
        }

        topImageHeight = phaseTotal;

        mapIndex = levelIndex;
        // Column 3 names the bottom strip.
        int resourceId = StageData.stageLayouts[mapIndex][3];
        flipBottomImage = false;

        if (resourceId != -1) {
            // a negative id means the same image drawn flipped
            if (resourceId < 0) {
                flipBottomImage = true;
                resourceId = -resourceId;
            }
            bottomStrip = ResourceLoader.loadSplitImage(StageData.stageNames[resourceId] + ".png", null);
            bottomImageWidth = bottomStrip.getWidth();
            bottomStrip.getHeight();
        } else {
            // A zero width makes tick and paintBackground skip the bottom strip.
            bottomImageWidth = 0;
        }

        // This is the vertical camera base: screen height minus the top image height minus 32,
        // plus 4. A 208-pixel screen with a 64-pixel top image gives 116. updatePlayer restores
        // the same value when the scroll reaches maxScrollY, so both places must change together.
        cameraY3 = GameCanvas.screenHeight - topImageHeight - 32 + 4;
    }

    /**
     * Handles Game.loadStep 6 to 13, one group of sprites per step. Most groups load only when
     * mapHasKind finds an actor kind that uses them, so loadLevel must have filled entryKinds
     * first. Steps 7 to 13 repaint the screen to show progress, and an IOException ends the
     * current step without loading the rest of its group.
     */
    private static final void loadPhaseSprites() {
        try {
            Canvas canvas;

            // Sprite id 2 is the player image that loadStep 15 builds the player from.
            if (Game.loadStep == 6 && phase == 0) {
                Game.loadSprite(2, "allen", true, 79, 105);
            }

            if (Game.loadStep == 7) {
                // Kinds 0 to 3 use sprite ids 8 and 13 in spawnActor, and kind 26 spawns a kind 1
                // part, so both sets load for any of them.
                if (mapHasKind(0) || mapHasKind(1) || mapHasKind(2) || mapHasKind(3) || mapHasKind(26)) {
                    Game.loadSprite(8, "soldier", true, 64, 85);
                    Game.loadSprite(13, "bazooka", true, 64, 85);
                }

                canvas = Game.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }

            if (Game.loadStep == 8) {
                int slot = 0;
                short nameIndex;

                // the stage's extra sprite names start at column 4 and end with -1
                while ((nameIndex = StageData.stageLayouts[levelIndex][4 + slot]) != -1) {
                    // Extra stage sprites take ids 30, 31 and onward; initEntities builds the
                    // blocks from these ids.
                    Game.loadStageSprite(30 + slot, StageData.stageNames[nameIndex], false);
                    slot++;
                }

                canvas = Game.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }

            if (Game.loadStep == 9) {
                // Kind 6 actors use sprite id 4.
                if (mapHasKind(6)) {
                    Game.loadSprite(4, "tank", true, 65, 95);
                }

                // Kind 16 uses id 27, and kind 23 spawns a kind 16 part, so either kind needs it.
                if (mapHasKind(16) || mapHasKind(23)) {
                    Game.loadSprite(27, "ufo", false, 23, 38);
                }

                // Kind 23 uses id 28 and its kind 24 part uses id 29.
                if (mapHasKind(23)) {
                    Game.loadSprite(28, "alienboss", false, 127, 127);
                    Game.loadSprite(29, "boss_bay", false, 62, 46);
                }

                // Kind 25 and its parts of kinds 18 and 22 all use id 25.
                if (mapHasKind(25)) {
                    Game.loadSprite(25, "sub", false, 104, 162);
                }

                // Kind 26 and its parts of kinds 19, 20 and 21 use id 36.
                if (mapHasKind(26)) {
                    Game.loadSprite(36, "bomber", false, 128, 138);
                }

                canvas = Game.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }

            if (Game.loadStep == 10) {
                canvas = Game.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();

                // Kind 7 uses sprite id 5.
                if (mapHasKind(7)) {
                    Game.loadSprite(5, "slugtank", true, 64, 104);
                }

                // Kind 15 uses sprite id 9.
                if (mapHasKind(15)) {
                    Game.loadSprite(9, "plane", true, 68, 88);
                }
                return;
            } else if (Game.loadStep == 11) {
                canvas = Game.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();

                // Kind 5 uses sprite id 11.
                if (mapHasKind(5)) {
                    Game.loadSprite(11, "chopper", true, 127, 127);
                }

                // Kind 10 uses sprite id 12.
                if (mapHasKind(10)) {
                    Game.loadSprite(12, "pillbox", true, 48, 95);
                }

                // Kind 14 uses sprite id 23.
                if (mapHasKind(14)) {
                    Game.loadSprite(23, "alien", true, 67, 86);
                }
                return;
            } else if (Game.loadStep == 12) {
                // Id 15 is loaded for every map, because every shot pool sprite is created with it
                // in loadStep 15.
                Game.loadSprite(15, "bullet", false, 68, 69);

                // Kind 17 uses sprite id 10.
                if (mapHasKind(17)) {
                    Game.loadSprite(10, "prisoner", false, 65, 90);
                }

                canvas = Game.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            } else if (Game.loadStep == 13) {
                // Ids 16, 21 and 22 are the animations emitParticle switches between.
                Game.loadSprite(16, "explosion", false, 17, 26);
                Game.loadSprite(21, "small_impact", false, 44, 44);
                Game.loadSprite(22, "smoke", false, 44, 44);

                canvas = Game.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            return;
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads input for the substates that wait for a key and, during play, passes on to
     * updatePlayer. Both soft-key labels are cleared first so only the substate that needs them
     * sets them again.
     */
    private static final void updateState() {
        MenuScreen.leftSoftKeyText = -1;
        MenuScreen.rightSoftKeyText = -1;

        switch (gameState) {
            case 2:
                if (Game.timers[6] > 3000 && (Game.isKeyPressed(5) || Game.isKeyPressed(16))) {
                    // This is the total with bonuses: score 1200, a rescueScores entry of 10,
                    // prisonersFreed 3 and bossItems 2 give 1200 + 30 + 1000 = 2230. The key is accepted
                    // only after timers[6] passes 3000.
                    totalScore = score + GameConfig.rescueScores[Game.difficulty] * prisonersFreed + 500 * bossItems;
                    Game.endGame();
                    return;
                }
                break;

            // Key 6 continues with a respawn; key 7 starts the state 4 countdown of 3000 on
            // Game.timers[3].
            case 5:
                MenuScreen.leftSoftKeyText = 8;
                MenuScreen.rightSoftKeyText = 5;

                if (Game.isKeyPressed(6)) {
                    respawnPlayer();
                    return;
                }

                if (Game.isKeyPressed(7)) {
                    Game.timers[3] = 3000;
                    gameState = 4;
                    return;
                }
                break;

            // The stage-clear countdown reads no input.
            case 9:
                return;

            // During play the left soft key shows label 0 and key 6 hands over to nextStage.
            default:
                MenuScreen.leftSoftKeyText = 0;

                if (Game.isKeyPressed(6)) {
                    nextStage();
                    return;
                }

                // Player input and camera scrolling run only in phase 0.
                if (phase == 0) {
                    updatePlayer();
                }
                break;
        }
    }

    /**
     * Stops all sound, keeps the current score as totalScore, and asks Game to switch to state 3
     * with menu screen 1, restarting Game.stateStart at the current frame.
     */
    private static void nextStage() {
        Sound.stopAll();
        totalScore = score;

        MenuScreen.clearMenu();
        MenuScreen.requestScreen(1);
        Game.nextState = 3;
        Game.changeState();
        Game.stateStart = Game.frameCount;
    }

    /**
     * True unless the player is in melee (1), hurt (6) or death (7); those actions must run out
     * before a new shot, melee or throw may begin.
     */
    private static boolean canAct() {
        if (actionMode != 7 && actionMode != 6 && actionMode != 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the player's input once per tick. It advances the pose and action counters, walks
     * through tryScroll, starts jumps, crouches, shots, melee strikes and grenade throws, keeps
     * the player inside the vertical band and scrolls the camera, then picks the pose and drives
     * the idle fidget. Any exception is swallowed so a bad tick only skips the rest of the input.
     */
    private static void updatePlayer() {
        try {
            int moveLeft = 0;
            int moveRight = 0;

            // The pose counter advances every tick; the modulo steps further down wrap it into the
            // pose chosen this tick.
            poseFrame++;

            // actionLength holds the length of the running action animation, or 0 when none is
            // running. When the frame count reaches it, the action resets to idle. If deathTicks
            // is set, the animation instead holds on its last frame.
            if (actionLength != 0) {
                actionFrame++;

                if (actionFrame >= actionLength) {
                    if (deathTicks != -1) {
                        actionFrame = actionLength - 1;
                    } else {
                        // Returning to action 0 also ends any burst and sets animLength to -1, so
                        // updateShooting cannot fire from a finished action.
                        actionMode = 0;
                        actionLength = 0;
                        actionFrame = 0;
                        burstTick = 0;
                        animLength = -1;
                    }
                }
            }

            // While deathTicks is not -1, the animation above still advances but no input is
            // read.
            if (deathTicks != -1) {
                return;
            }

            // In phase 0 player.frames is rewritten each tick: entry 0 shows the held weapon,
            // frame 0 bare-handed or 1, 4, 5, 6 or 7 by heldWeapon, and entries 1 and 2 stay 2 and
            // 3.
            if (phase == 0) {
                if (heldWeapon == 0) {
                    player.frames[0] = 0;
                } else {
                    switch (heldWeapon) {
                        case 2:
                            player.frames[0] = 7;
                            break;
                        case 3:
                            player.frames[0] = 4;
                            break;
                        case 4:
                            player.frames[0] = 5;
                            break;
                        case 5:
                            player.frames[0] = 6;
                            break;
                        default:
                            player.frames[0] = 1;
                            break;
                    }
                }
                player.frames[1] = 2;
                player.frames[2] = 3;
            }

            // Keys 3 and 15 walk left. tryScroll tests a 16-pixel step against walls, blocks and
            // kind 6 actors, and only a successful test moves the player.
            if ((Game.isKeyHeld(3) || Game.isKeyHeld(15))) {
                player.facingLeft = true;
                moveLeft = 1;

                boolean scrolled = tryScroll(true);

                if (scrolled) {
                    int nextX;
                    // After a scroll, the player steps left by walkStep pixels but never to an x
                    // below 32.
                    if ((nextX = player.getX() - walkStep) >= 32) {
                        player.setX(nextX);
                    }
                }

                // A blocked step instead stands the player on any ground found under the feet and
                // restarts the four-frame standing pose.
                if (!scrolled) {
                    int groundOffset;

                    if ((groundOffset = getGroundOffsetAtPlayer()) != -1) {
                        landPlayer(groundOffset);
                        playerPose = 0;
                        poseLength = 4;
                    }
                }
            }

            // Keys 4 and 17 walk right, with the same test and fallback as walking left.
            if (Game.isKeyHeld(4) || Game.isKeyHeld(17)) {
                player.facingLeft = false;
                moveRight = 1;

                boolean scrolledRight = tryScroll(false);

                if (scrolledRight) {
                    int nextX2;
                    // After a scroll, the player steps right by walkStep pixels but never past 32
                    // pixels from the right edge.
                    if ((nextX2 = player.getX() + walkStep) <= GameCanvas.screenWidth - 32) {
                        player.setX(nextX2);
                    }
                }

                if (!scrolledRight) {
                    // moveRight is cleared on a blocked step, so the pose code below treats the
                    // player as standing still.
                    moveRight = 0;

                    int groundOffset2;
                    if ((groundOffset2 = getGroundOffsetAtPlayer()) != -1) {
                        landPlayer(groundOffset2);
                        playerPose = 0;
                        poseLength = 4;
                    }
                }
            }

            // Keys 1 and 13 start a jump only from the ground and only when the player may stand
            // up; updatePlayer2 then drives the rise and fall through actionState and actionTimer.
            if (Game.isKeyPressed(1) || Game.isKeyPressed(13)) {
                if (isHeadroomClear() && player.actionState == 0) {
                    player.actionState = 1;
                    player.actionTimer = 0;
                }
            }

            // Keys 2 and 19: on the ground, or while an action blocks, they crouch or, when
            // already crouching, try to stand up; in the air they fire downward as action 4.
            if (Game.isKeyPressed(2) || Game.isKeyPressed(19)) {

                if (phase == 0) {
                    if (player.actionState == 0 || !canAct()) {
                        if (player.crouching) {
                            isHeadroomClear();
                        } else {
                            player.crouching = true;
                        }
                    } else {
                        // A shot is allowed once fireDelays[heldWeapon] ticks have passed since
                        // the last one.
                        if (Game.frameCount >= lastShotFrame + GameConfig.fireDelays[heldWeapon]) {
                            lastShotFrame = Game.frameCount;

                            if (actionMode != 4 && actionMode != 9) {
                                actionLength = 4;
                                // The shot fires halfway through the four-frame action, at
                                // actionFrame 2.
                                animLength = actionLength >> 1;
                                actionFrame = 0;
                            } else {
                                // Firing again during the same action only rewinds to the firing
                                // frame, so a held key keeps shooting without restarting the
                                // animation.
                                if (actionFrame > animLength) {
                                    actionFrame = animLength;
                                }
                            }
                            actionMode = 4;
                        }
                    }
                }
            }

            int i;

            // Height of the view between the margins; the player is kept between cameraMinY and
            // cameraMinY plus half of it.
            i = GameCanvas.screenHeight - bottomMargin() - topMargin();

            // Above the band the player is pushed back down to cameraMinY; Game.scrollY itself is
            // not changed here.
            if (player.getY() < cameraMinY) {
                int shift = -(cameraMinY - player.getY());

                player.setY(cameraMinY);
                cameraY3 -= shift;
            } else if (player.getY() > cameraMinY + (i >> 1)) {
                // The scroll follows the player down only while it is below maxScrollY and
                // shaking is false. The player is held at the midline and the excess goes into
                // the scroll.
                if (Game.scrollY < maxScrollY && !shaking) {
                    int shiftDown = player.getY() - (cameraMinY + (i >> 1));

                    player.setY(cameraMinY + (i >> 1));
                    Game.scrollY += shiftDown;
                    cameraY3 -= shiftDown;

                    if (Game.scrollY > maxScrollY) {
                        Game.scrollY = maxScrollY;
                        cameraY3 = GameCanvas.screenHeight - topImageHeight - 32 + 4;
                    }
                }
            }

            // Keeps the vertical scroll at or under maxScrollY even when the branches above did
            // not run.
            if (Game.scrollY > maxScrollY) {
                Game.scrollY = maxScrollY;
            }

            int playerX = player.getX();

            // Scrolling left is possible only while no group locks the screen. It scrolls back by
            // as far as the player passed playerLeftBound, never past Game.minScrollX: bound 64, x
            // 50, scrollX 100 and minScrollX 0 scroll 14 pixels.
            if (player.facingLeft) {
                int leftBoundPx = playerLeftBound;

                if (scrollLockX == -1 && playerX < leftBoundPx) {
                    int scrollRoom = Game.scrollX - Game.minScrollX;
                    int scrollAmount = leftBoundPx - playerX;

                    if (scrollAmount > scrollRoom) {
                        scrollAmount = scrollRoom;
                    }
                    Game.scrollX -= scrollAmount;
                }
            } else {
                // Right boundary used while the screen is locked or the map end is reached, 48
                // pixels from the right edge.
                int screenRight = GameCanvas.screenWidth - 48;

                if (scrollLockX != -1) {
                    if (player.getX() > screenRight) {
                        player.setX(screenRight);
                    }
                } else {
                    int thresholdPx2 = playerLeftBound;
                    int scrollAmount = 0;

                    // Scroll speed grows with distance past the bound. With a bound of 60 and
                    // walkStep 3, x 130 scrolls 9 pixels, x 80 scrolls 3, and x 70 scrolls none.
                    if (playerX > thresholdPx2 + 64) {
                        scrollAmount = walkStep + 6;
                    } else if (playerX > thresholdPx2 + 16) {
                        scrollAmount = walkStep;
                    }

                    // Moving right scrolls by whole steps while the player stays at the same
                    // screen x, so the view runs ahead of the walk.
                    Game.scrollX += scrollAmount;

                    // At the end of the map the scroll stops and the player is clamped instead.
                    if (Game.scrollX > maxScrollX) {
                        Game.scrollX = maxScrollX;
                        if (player.getX() > screenRight) {
                            player.setX(screenRight);
                        }
                    }
                }
            }

            // playerPose and poseLength pick the pose and its frame count. poseFrame %= poseLength keeps
            // the counter inside the cycle, and a still crouch restarts it at 0.
            if (phase == 0 && player.crouching && moveLeft == 0 && moveRight == 0) {
                playerPose = 2;
                poseLength = 3;
                poseFrame = 0;
            } else {
                int cycleLength;

                if (moveLeft != 0) {
                    if (player.crouching) {
                        playerPose = 2;
                        cycleLength = 3;
                    } else {
                        playerPose = 1;
                        cycleLength = 5;
                    }
                    poseLength = cycleLength;
                    poseFrame %= poseLength;

                } else if (moveRight != 0) {
                    if (player.crouching) {
                        playerPose = 2;
                        cycleLength = 3;
                        poseLength = cycleLength;
                        poseFrame %= poseLength;
                    } else if (phase == 0) {
                        playerPose = 1;
                        cycleLength = 5;
                        poseLength = cycleLength;
                        poseFrame %= poseLength;
                    }
                } else if (deathTicks == -1) {
                    playerPose = 0;
                    cycleLength = 4;
                    poseLength = cycleLength;
                    poseFrame %= poseLength;
                }
            }

            // Set when the melee strike below hit an actor.
            boolean triggerSpawn = false;

            // Keys 5, 8, 12 and 14 first try a melee strike on any overlapping actor. A hit
            // releases all four keys and replaces this tick's shot with a five-frame melee action,
            // returning before any shooting.
            if ((Game.isKeyHeld(5) || Game.isKeyHeld(8) || Game.isKeyHeld(12) || Game.isKeyHeld(14))
                    && phase == 0) {
                if (canAct()) {
                    int collidedIndex;

                    if ((collidedIndex = meleeStrike()) != -1) {
                        triggerSpawn = true;

                        Game.releaseKey(5);
                        Game.releaseKey(8);
                        Game.releaseKey(12);
                        Game.releaseKey(14);
                    }

                    if (triggerSpawn) {
                        actionMode = 1;
                        actionLength = 5;
                        actionFrame = 0;
                        return;
                    }
                }
            }

            int cooldownFrames;

            // Without key 5, and without key 8 or with key 8 while an action blocks, keys 12 and
            // 14 shoot upward as action 2. Key 5, or key 8 while free, shoots forward as action 5
            // instead.
            if (!Game.isKeyHeld(5) && (!Game.isKeyHeld(8) || !canAct())) {
                if (phase == 0 && (Game.isKeyHeld(12) || Game.isKeyHeld(14))
                        && canAct()) {
                    if (burstTick == 0) {
                        // Shooting upward also makes the player stand, so it needs the headroom
                        // test to pass as well as the weapon's fire delay.
                        if (isHeadroomClear() && Game.frameCount >= lastShotFrame + GameConfig.fireDelays[heldWeapon]) {
                            lastShotFrame = Game.frameCount;
                            burstTick = 0;
                            player.crouching = false;

                            if (actionMode == 2 || actionMode == 8) {
                                if (actionFrame > animLength) {
                                    actionFrame = animLength;
                                }
                            } else {
                                actionLength = 4;
                                animLength = actionLength >> 1;
                                actionFrame = 0;
                            }
                            actionMode = 2;
                        }
                    } else {
                        actionMode = 2;
                    }
                }
            } else if (phase == 0) {
                // A forward shot in the middle of a burst only sets the mode and leaves the burst
                // timers alone.
                if (burstTick == 0) {
                    if (Game.frameCount >= lastShotFrame + GameConfig.fireDelays[heldWeapon]) {
                        lastShotFrame = Game.frameCount;
                        burstTick = 0;
                        if (actionMode == 5) {
                            if (actionFrame > animLength) {
                                actionFrame = animLength;
                            }
                        } else {
                            actionMode = 5;
                            actionLength = 4;
                            actionFrame = 0;
                            animLength = actionLength >> 1;
                        }
                    }
                } else {
                    actionMode = 5;
                }
            }

            // Keys 18 and 20 throw a grenade only when no other action runs; releasing the keys
            // straight away means holding them throws once.
            if (Game.isKeyHeld(18) || Game.isKeyHeld(20)) {
                if (phase == 0 && actionMode == 0) {
                    cooldownFrames = GameConfig.fireDelays[8];

                    // This check is strict and uses fireDelays[8], independent of heldWeapon.
                    if (Game.frameCount > lastShotFrame + cooldownFrames) {
                        lastShotFrame = Game.frameCount;
                        burstTick = 0;

                        int spawnX = player.getX();
                        int spawnY = player.getY() - (player.getHeight() >> 1);

                        int vx = player.facingLeft ? -GameConfig.shotSpeedX : GameConfig.shotSpeedX;
                        // This is the upward launch speed; a shotSpeedY of 4 gives -20 / 2 = -10.
                        int vy = -(GameConfig.shotSpeedY * 5) / 2;

                        // Without grenades nothing is thrown, but lastShotFrame has already been
                        // set, so the cooldown still restarts.
                        if (grenadeCount > 0) {
                            spawnShot(8, spawnX, spawnY, vx, vy, true);
                            grenadeCount--;
                            actionMode = 3;
                            actionLength = 3;
                            actionFrame = 0;
                        }
                    }
                }
                Game.releaseKey(18);
                Game.releaseKey(20);
            }

            // Stopping after a walk returns to the four-frame standing pose and restarts the idle
            // wait, unless an action is still playing.
            if (playerPose != 0 && moveLeft == 0 && moveRight == 0) {
                if (actionMode != 0) return;

                playerPose = 0;
                poseLength = 4;
                fidgeting = false;
                idleToggleTime = Game.currentTime;
                return;
            }

            if (!fidgeting) {
                // The random part is drawn again on every check rather than fixed when the wait
                // starts. fidgeting turns on after this wait and back off after the shorter
                // one below.
                if (Game.currentTime - idleToggleTime > 1500 + randomInt(3000)) {
                    fidgeting = true;
                    idleToggleTime = Game.currentTime;
                }
                return;
            }

            // Once fidgeting, the pose stays until the shorter random wait has passed.
            if (Game.currentTime - idleToggleTime <= 500 + randomInt(1000)) {
                return;
            }

            fidgeting = false;
            idleToggleTime = Game.currentTime;

        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds ground under a sprite: the two foot points 8 pixels either side of x count when their
     * tile has bit 0x8000 or they lie inside an active block with flag 4. It returns how far the
     * feet sit below the top of that 16-pixel row, (y + scrollY) % 16, or -1 for no ground.
     * Callers subtract it to stand on the surface: y 100 with scrollY 32 gives 132 % 16 = 4.
     */
    private static final int getGroundOffset(Sprite sprite) {
        int i;
        int worldLeft;
        int worldRight = (worldLeft = sprite.getX() - 8) + 16;
        i = sprite.getY();
        int leftTile = getTileAt(worldLeft, i);
        int rightTile = getTileAt(worldRight, i);

        if (leftTile != 0 && (leftTile & 0x8000) != 0 || rightTile != 0 && (rightTile & 0x8000) != 0) { return (i + Game.scrollY) % 16; }

        for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {

            Sprite other;
            if ((other = blocks[blockIndex]).active && (blockFlags[blockIndex] & 4) != 0 && worldLeft > other.getX() && worldRight < other.getX() + other.getWidth() && i >= other.getY() && i < other.getY() + 16) { return (i + Game.scrollY) % 16; }
        }
        return -1;
    }

    /**
     * The same ground test as getGroundOffset, applied to the player and shared by walking,
     * landing and falling.
     */
    private static final int getGroundOffsetAtPlayer() {
        int playerY;
        int worldLeft;
        int worldRight = (worldLeft = player.getX() - 8) + 16;
        playerY = player.getY();
        int leftTile = getTileAt(worldLeft, playerY);
        int rightTile = getTileAt(worldRight, playerY);

        // Neither foot is on a ground tile, so only a block with flag 4 can still hold the player.
        if ((leftTile & 0x8000) == 0 && (rightTile & 0x8000) == 0) {
            for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {

                Sprite other;
                if ((other = blocks[blockIndex]).active && (blockFlags[blockIndex] & 4) != 0 && worldLeft > other.getX() && worldRight < other.getX() + other.getWidth() && playerY >= other.getY() && playerY < other.getY() + 16) { return (playerY + Game.scrollY) % 16; }
            }
            return -1;
        }
        return (playerY + Game.scrollY) % 16;
    }

    /**
     * True when the tile under a screen point carries bit 0x8000, the ground bit that loadLevel
     * forces onto the last map row and tileAt reports below the map.
     */
    private static final boolean isSolidTile(int i, int i2) {
        int tileResult;

        return (tileResult = getTileAt(i, i2)) != 0 && (tileResult & 0x8000) != 0;
    }

    /**
     * True for tiles with bit 0x4000 or any point whose world y lies below groundY; updateShots
     * uses it to end shots that hit scenery.
     */
    private static final boolean isBlockedTile(int checkX, int offsetY) {
        // a position just above the top edge is treated as the first row
        if (offsetY < 0 && offsetY > -16) {
            offsetY = 0;
        }

        int tileResult;

        return (tileResult = getTileAt(checkX, offsetY)) != 0 && (tileResult & 0x4000) != 0 || offsetY + Game.scrollY > groundY;
    }

    // screen position to 16-pixel map cell, taking the current scroll into account
    private static final int getTileAt(int x, int y) {
        return tileAt((x + Game.scrollX) / 16, (y + Game.scrollY) / 16);
    }

    /**
     * Frees anything an earlier scene held, then allocates the backdrop buffer: a 176-pixel screen
     * gives (191 / 16 + 1) * 16 = 192 pixels across.
     */
    public GameScene() {
        releaseResources();
        backdropImage = Image.createImage((((GameCanvas.screenWidth + 16 - 1) / 16) + 1) * 16, GameCanvas.screenHeight);
    }
    /**
     * Number of layers paint passes to paintLayer each frame, copied from layerCount by loadLevel.
     */
    private static int fadeTimer;
    /**
     * Set by tick during play and cleared by resetLevel, so paint skips play substates until the
     * first tick after a reset has run.
     */
    public static boolean bossIntro;

    /**
     * Moves every active shot once per tick from slot 9 down. Each kind either ignores scenery or
     * ends on a blocking tile with a particle, then applies its own motion, gravity, homing or
     * lifetime rule, and shots leaving the screen by more than their size are ended. Positions are
     * fixed point, while getX and getY give screen pixels for the tests.
     */
    private static final void updateShots() {
        int index = 10;
        while (index != 0) {
            // Cleared by kinds that move themselves, so the generic velocity step at the end does
            // not move them twice.
            int moveByVelocity = 1;
            Sprite sprite;
            // Walks slots 9 down to 0, so shotPool must hold at least 10 sprites.
            if ((sprite = shotPool[--index]).active) {
                sprite.advance();
                int x = sprite.getX();
                int y = sprite.getY();
                int centerX = x + sprite.getWidth() / 2;
                int centerY = y + sprite.getHeight() / 2;
                // Cleared for kinds that pass through scenery.
                boolean checkTiles = true;
                switch (sprite.kind) {
                    case 3:
                        checkTiles = false;
                        if (sprite.animId == -1) {
                            sprite.active = false;
                        }
                        break;
                    case 4:
                    case 5:
                    case 8:
                    case 18:
                    case 23:
                        checkTiles = false;
                        break;
                    default:
                        break;
                }

                // A shot that meets a blocking tile ends here, with an explosion, a small impact
                // or nothing depending on its kind.
                if (checkTiles && isBlockedTile(centerX, centerY)) {
                    sprite.active = false;
                    switch (sprite.kind) {
                        case 2:
                        case 13:
                        case 14:
                        case 15:
                        case 19:
                        case 25:
                            emitParticle(0, x, y, true);
                            break;
                        case 21:
                        case 22:
                        case 24:
                            break;
                        default:
                            switch (sprite.kind) {
                                case 0:
                                case 1:
                                case 10:
                                case 11:
                                case 12:
                                    emitParticle(6, x, y, true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }

                switch (sprite.kind) {
                    // Kind 2 calls advance once more and counts steps; between steps 4 and 5 it
                    // gains half of the base shot speed along its axis and trails smoke every
                    // other frame.
                    case 2:
                        sprite.advance();
                        ++sprite.stepCount;
                        // accelerate briefly after launch
                        if (sprite.stepCount > 3 && sprite.stepCount < 6) {
                            if (sprite.velocity[0] == 0) {
                                if (sprite.velocity[1] > 0) {
                                    sprite.velocity[1] += GameConfig.shotSpeedY / 2;
                                } else {
                                    sprite.velocity[1] -= GameConfig.shotSpeedY / 2;
                                }
                            } else if (sprite.facingLeft) {
                                sprite.velocity[0] -= GameConfig.shotSpeedX / 2;
                            } else {
                                sprite.velocity[0] += GameConfig.shotSpeedX / 2;
                                if (sprite.stepCount == 4) {
                                    emitParticle(5, x, y, true);
                                }
                            }
                        }

                        if (Game.frameCount % 2 == 0) {
                            emitParticle(5, sprite.getX() - sprite.getWidth() / 2, sprite.getY(), true);
                        }
                        break;
                    // Kind 4 keeps animation 15 and ends when that animation finishes.
                    case 4:
                        sprite.setAnimation(15);
                        sprite.advance();
                        if (sprite.animId == -1) {
                            sprite.active = false;
                        }
                        break;
                    case 5:
                    case 18:
                    case 23:
                        // Kinds 5, 18 and 23 stay in place and end when duration reaches 0.
                        moveByVelocity = 0;
                        ++sprite.phase;
                        --sprite.duration;
                        if (sprite.duration <= 0) {
                            sprite.active = false;
                        }
                        break;
                    // Kind 8 is the grenade the player throws: it bounces off groundY, explodes on
                    // its next landing or on a tile with bit 0x1000 while still moving sideways,
                    // and slows with gravity and friction.
                    case 8: {
                        sprite.advance();
                        int bounceX = x;
                        int bounceY = sprite.getY();
                        int tile = getTileAt(bounceX, bounceY - 16);
                        if (bounceY + Game.footOffset >= groundY) {
                            // The first landing, or any landing while still rising, bounces; a
                            // landing while falling after a bounce explodes the grenade.
                            if (sprite.velocity[1] <= 0 || sprite.stepCount <= 0) {
                                // bounce off the ground
                                sprite.velocity[1] = -(MathUtil.toFixed(Game.fallSpeed) << 1);
                                sprite.y = MathUtil.toFixed(groundY - Game.fallSpeed);
                                ++sprite.stepCount;
                                if (!sprite.facingLeft) {
                                    // Java integer division truncates toward zero, so both
                                    // directions get the same magnitude. For example, grenadeBounceSpeed
                                    // 301 gives 602/3 = 200 and -602/3 = -200.
                                    sprite.velocity[0] = GameConfig.grenadeBounceSpeed * 2 / 3;
                                } else {
                                    sprite.velocity[0] = -(GameConfig.grenadeBounceSpeed * 2) / 3;
                                }
                            } else {
                                emitParticle(0, bounceX - particlePool[0].getBodyWidth() / 2, bounceY - particlePool[0].getBodyHeight(), true);
                                sprite.active = false;
                            }
                        } else if ((tile & 0x1000) != 0 && sprite.velocity[0] != 0) {
                            emitParticle(0, bounceX - particlePool[0].getBodyWidth() / 2, bounceY - particlePool[0].getBodyHeight(), true);
                            sprite.active = false;
                        }

                        // Fixed downward gain each tick, capped at GameConfig.grenadeMaxFallSpeed.
                        sprite.velocity[1] += 7680;
                        // The fall speed is capped so a long drop cannot move it through the floor
                        // in one tick.
                        if (sprite.velocity[1] > GameConfig.grenadeMaxFallSpeed) {
                            sprite.velocity[1] = GameConfig.grenadeMaxFallSpeed;
                        }

                        // horizontal friction
                        if (sprite.velocity[0] > 0) {
                            // Friction is a sixteenth of grenadeBounceSpeed per tick, 301 >> 4 =
                            // 18, and stops at zero instead of reversing.
                            sprite.velocity[0] -= GameConfig.grenadeBounceSpeed >> 4;
                            if (sprite.velocity[0] < 0) {
                                sprite.velocity[0] = 0;
                            }
                        } else if (sprite.velocity[0] < 0) {
                            sprite.velocity[0] += GameConfig.grenadeBounceSpeed >> 4;
                            if (sprite.velocity[0] > 0) {
                                sprite.velocity[0] = 0;
                            }
                        }
                        break;
                    }
                    // Kind 9 falls under the same gravity capped at soldierGrenadeSpeedY and
                    // explodes once it is within 32 pixels of the screen bottom while falling.
                    case 9: {
                        sprite.advance();
                        sprite.velocity[1] += 7680;
                        if (sprite.velocity[1] > GameConfig.soldierGrenadeSpeedY) {
                            sprite.velocity[1] = GameConfig.soldierGrenadeSpeedY;
                        }

                        int particleX = x;
                        int particleY = y;
                        if (y >= GameCanvas.screenHeight - 32 && sprite.velocity[1] > 0) {
                            emitParticle(0, particleX - particlePool[0].getBodyWidth() / 2, particleY - particlePool[0].getBodyHeight(), false);
                            sprite.active = false;
                        }
                        break;
                    }
                    // Kind 15 can be shot down by the player's shots; otherwise it steers in fixed
                    // point toward targetPos[0] and the player's head height and trails smoke from
                    // its rear.
                    case 15: {
                        int hit;
                        if ((hit = interactWithSprite(sprite, 1)) != -1) {
                            emitParticle(0, x, y, true);
                            sprite.active = false;
                        }

                        // The target y is one player height above the player's y, aiming at the
                        // upper body.
                        moveSprite(sprite, sprite.targetPos[0], player.y - player.getHeight(), true, true, true);
                        sprite.facingLeft = sprite.velocity[0] > 0;
                        if (sprite.kind == 15) {
                            emitParticle(5, sprite.getX() - (sprite.getWidth() * sprite.moveDir[0] >> 1), sprite.getY() - (sprite.getHeight() * sprite.moveDir[1] >> 1), true);
                        }

                        moveByVelocity = 0;
                        break;
                    }
                    // Kinds 19 and 24 keep their velocity but end when a player shot touches them.
                    case 19:
                    case 24: {
                        int hit;
                        if ((hit = interactWithSprite(sprite, 1)) != -1) {
                            emitParticle(0, x, y, true);
                            sprite.active = false;
                        }
                        break;
                    }
                    // Kind 20 uses a lighter gravity than kind 9 and explodes on any ground
                    // getGroundOffset finds.
                    case 20: {
                        sprite.advance();
                        sprite.velocity[1] += 5120;
                        if (sprite.velocity[1] > GameConfig.soldierGrenadeSpeedY) {
                            sprite.velocity[1] = GameConfig.soldierGrenadeSpeedY;
                        }

                        int particleX = x;
                        int particleY = y;
                        if (getGroundOffset(sprite) != -1) {
                            emitParticle(0, particleX - particlePool[0].getBodyWidth() / 2, particleY - particlePool[0].getBodyHeight(), false);
                            sprite.active = false;
                        }
                        break;
                    }
                    case 21: {
                        // For kind 21, velocity[1] is kept as a magnitude in 0..bombMaxFallSpeed and
                        // direction[1] carries the sign. When the magnitude would go negative it
                        // is clamped to 0 and the direction flips.
                        sprite.velocity[1] += Game.bounceStep / 3 * sprite.moveDir[1];
                        if (sprite.velocity[1] < 0) {
                            sprite.velocity[1] = 0;
                            sprite.moveDir[1] = (byte) (-sprite.moveDir[1]);
                        } else if (sprite.velocity[1] > GameConfig.bombMaxFallSpeed) {
                            sprite.velocity[1] = GameConfig.bombMaxFallSpeed;
                        }

                        moveByVelocity = 0;
                        sprite.x += sprite.velocity[0];
                        sprite.y += sprite.velocity[1] * sprite.moveDir[1];
                        int groundOffset;
                        if ((groundOffset = getGroundOffset(sprite)) != -1) {
                            sprite.moveDir[1] = (byte) (-sprite.moveDir[1]);
                            sprite.y -= groundOffset;
                        }
                        break;
                    }
                    // Kind 22 homes like kind 15 and also ends on ground tiles; its frame follows
                    // the heading of its velocity.
                    case 22: {
                        int hit;
                        if ((hit = interactWithSprite(sprite, 1)) != -1) {
                            emitParticle(0, x, y, true);
                            sprite.active = false;
                        } else if (isSolidTile(centerX, centerY)) {
                            emitParticle(0, x, y, true);
                            sprite.active = false;
                        }

                        moveSprite(sprite, sprite.targetPos[0], player.y - player.getHeight(), true, true, true);
                        int[] heading;
                        // heading is the same array as directionScratch. The frame choice below reads
                        // its index 2 after setDirection.
                        setDirection(heading = directionScratch, 0, 0, sprite.velocity[0], sprite.velocity[1]);
                        if (sprite.active) {
                            // pick the frame matching the heading
                            switch (heading[2]) {
                                case 0:
                                    sprite.frame = 24;
                                    break;
                                case 1:
                                    sprite.frame = 25;
                                    break;
                                case 2:
                                    sprite.frame = 18;
                                    break;
                                case 3:
                                    sprite.frame = 21;
                                    break;
                                case 4:
                                    sprite.frame = 20;
                                    break;
                                default:
                                    break;
                            }

                            sprite.facingLeft = sprite.velocity[0] > 0;
                        }

                        moveByVelocity = 0;
                        break;
                    }
                    // Kind 25 falls with bounceStep / 3 added each tick, capped at
                    // bombMaxFallSpeed, and ends when it reaches ground.
                    case 25: {
                        sprite.velocity[1] += Game.bounceStep / 3;
                        if (sprite.velocity[1] > GameConfig.bombMaxFallSpeed) {
                            sprite.velocity[1] = GameConfig.bombMaxFallSpeed;
                        }

                        moveByVelocity = 0;
                        sprite.x += sprite.velocity[0];
                        sprite.y += sprite.velocity[1];
                        int groundOffset;
                        if ((groundOffset = getGroundOffset(sprite)) != -1) {
                            sprite.active = false;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The generic step for every kind that did not move itself.
                if (moveByVelocity != 0) {
                    sprite.x += sprite.velocity[0];
                    sprite.y += sprite.velocity[1];
                    // Sprites with gravity get an extra downward step of fallSpeed on top of their
                    // velocity.
                    if (sprite.affectedByGravity) {
                        sprite.y += MathUtil.toFixed(Game.fallSpeed);
                    }
                }

                // drop sprites that left the screen
                if (sprite.kind != 23) {
                    x = sprite.getX();
                    y = sprite.getY();
                    // The margin of one sprite size lets a shot leave the screen fully before it
                    // is dropped.
                    if (x < -sprite.getWidth() || x > GameCanvas.screenWidth + sprite.getWidth() || y < -sprite.getHeight() || y > GameCanvas.screenHeight + sprite.getHeight()) {
                        sprite.active = false;
                    }
                }
            }
        }
    }

    /**
     * Sets the player's frame for this tick and spawns the player's shot when the running action
     * reaches its firing frame. Shot origins come from the muzzle points of the current frame, and
     * heldWeapon is passed as the shot type, so the weapon decides the shot kind.
     */
    private static final void updateShooting() {
        player.frame = currentFrame();
        // Firing only happens once actionFrame has reached animLength with actionLength set.
        if (actionFrame == animLength && actionLength != 0) {
            // fire every fourth frame, alternating the muzzle offset
            if (burstTick % 4 == 0) {
                int offset = 0;
                // The burst offset cycles with burstTick/4 % 3. A value of 1 gives (2-3)*4 = -4
                // and 2 gives (4-3)*4 = +4. Both 0 and burstTick 0 leave it at 0. So a burst at
                // burstTick 0, 4, 8, 12, 16 fires at offsets 0, -4, +4, 0, -4.
                if (burstTick != 0 && (offset = burstTick / 4 % 3) != 0) {
                    offset = (offset * 2 - 3) * 4;
                }

                // Mode 2 fires straight up and mode 4 straight down, mode 5 horizontally toward
                // the facing side and mode 8 up and forward.
                switch (actionMode) {
                    case 2: {
                        int frame = currentFrame();
                        // The burst offset is added across the direction of travel: sideways for
                        // vertical shots, vertically for horizontal ones.
                        int shotX = player.muzzleXa(frame, 0) + offset;
                        int shotY = player.muzzleYa(frame, 0);
                        int speedX = 0;
                        int speedY = -GameConfig.shotSpeedY;
                        spawnShot(heldWeapon, shotX, shotY, 0, speedY, true);
                        break;
                    }
                    case 4: {
                        int frame = currentFrame();
                        int shotX = player.muzzleXa(frame, 0) + offset;
                        int shotY = player.muzzleYb(frame, 0);
                        int speedX = 0;
                        int speedY = GameConfig.shotSpeedY;
                        spawnShot(heldWeapon, shotX, shotY, 0, speedY, true);
                        break;
                    }
                    case 5: {
                        int frame = currentFrame();
                        int shotX = player.muzzleXb(frame, 0);
                        int shotY = player.muzzleYc(frame, 0) + offset;
                        int speedX = GameConfig.shotSpeedX;
                        if (player.facingLeft) {
                            speedX = -speedX;
                        }

                        int speedY = 0;
                        spawnShot(heldWeapon, shotX, shotY, speedX, 0, true);
                        break;
                    }
                    case 8: {
                        int frame = currentFrame();
                        int shotX = player.muzzleXb(frame, 0) + offset;
                        int shotY = player.muzzleYa(frame, 0);
                        int speedX = player.facingLeft ? -GameConfig.shotSpeedX : GameConfig.shotSpeedX;
                        int speedY = -GameConfig.shotSpeedY;
                        spawnShot(heldWeapon, shotX, shotY, speedX, speedY, true);
                        break;
                    }
                    default:
                        break;
                }
            }

            int nextFrame;
            // Only heldWeapon 1 in modes other than 1, 6 and 7 (not crouching, or mode 5) turns
            // into a burst: burstTick counts up to 20, with a shot on each multiple of 4. Every
            // other case resets burstTick to 0 and fires once.
            if (heldWeapon == 1) {
                if (actionMode == 1 || actionMode == 6 || actionMode == 7) {
                    nextFrame = 0;
                } else if (!player.crouching || actionMode == 5) {
                    burstTick++;
                    if (burstTick < 20) {
                        // Holds actionFrame just below animLength while the burst runs, so the
                        // firing check at the top can pass again.
                        actionFrame = animLength - 1;
                        return;
                    }
                    nextFrame = 0;
                } else {
                    nextFrame = 0;
                }
            } else {
                nextFrame = 0;
            }

            burstTick = nextFrame;
        }
    }

    /**
     * The frame changes only in phase 0. Otherwise player.frame is returned unchanged. Every table
     * lookup uses actionFrame or poseFrame as the index, so these must stay within the table
     * lengths.
     */
    private static final int currentFrame() {
        int frame = player.frame;
        if (phase == 0) {
            int result;
            // Modes 6 and 7 take priority over jump, crouch and pose frames.
            if (actionMode == 6) {
                return result = StageData.playerHurtFrames[actionFrame];
            }

            if (actionMode == 7) {
                return result = StageData.playerDeathFrames[actionFrame];
            }

            // In the air the jump tables are used, plus 0, 1 or 2 for actionState 1 (rising), 2
            // (top) and 3 (falling).
            if (player.actionState != 0) {
                int offset = -1;
                switch (player.actionState) {
                    case 1:
                        offset = 0;
                        break;
                    case 2:
                        offset = 1;
                        break;
                    case 3:
                        offset = 2;
                        break;
                    default:
                        break;
                }

                // A state outside 1 to 3 keeps the previous frame.
                if (offset >= 0) {
                    switch (actionMode) {
                        case 1:
                            frame = StageData.playerJumpMeleeFrames[actionFrame] + offset;
                            break;
                        case 2:
                            frame = StageData.playerJumpShootUpFrames[actionFrame] + offset;
                            break;
                        case 3:
                            frame = StageData.playerJumpThrowFrames[actionFrame] + offset;
                            break;
                        case 4:
                            // Downward shots use one table for every stage of the jump.
                            frame = StageData.playerJumpShootDownFrames[actionFrame];
                            break;
                        case 5:
                            frame = StageData.playerJumpShootFrames[actionFrame] + offset;
                            break;
                        case 8:
                            frame = StageData.playerJumpShootDiagonalFrames[actionFrame] + offset;
                            break;
                        case 9:
                            frame = StageData.playerJumpMode9Frames[actionFrame] + offset;
                            break;
                        default:
                            // Any other action in the air gives frame 100.
                            frame = 100;
                            break;
                    }
                }
            } else if (player.crouching) {
                // Crouching has its own melee, throw and shot tables; anything else plays the
                // crouch pose by poseFrame.
                switch (actionMode) {
                    case 1:
                        frame = StageData.playerCrouchMeleeFrames[actionFrame];
                        break;
                    case 3:
                        frame = StageData.playerCrouchThrowFrames[actionFrame];
                        break;
                    case 5:
                        frame = StageData.playerCrouchShootFrames[actionFrame];
                        break;
                    default:
                        frame = StageData.playerCrouchFrames[poseFrame];
                        break;
                }
            } else if (playerPose == 1) {
                // While running, action tables are offset by poseFrame, so the run cycle goes on
                // under the action.
                switch (actionMode) {
                    case 1:
                        frame = StageData.playerRunMeleeFrames[actionFrame] + poseFrame;
                        break;
                    case 2:
                        frame = StageData.playerRunShootUpFrames[actionFrame] + poseFrame;
                        break;
                    case 3:
                        frame = StageData.playerRunThrowFrames[actionFrame] + poseFrame;
                        break;
                    case 5:
                        frame = StageData.playerRunShootFrames[actionFrame] + poseFrame;
                        break;
                    case 8:
                        frame = StageData.playerRunShootDiagonalFrames[actionFrame] + poseFrame;
                        break;
                    default:
                        frame = StageData.playerRunFrames[poseFrame];
                        break;
                }
            } else if (playerPose == 0) {
                // While standing with no action, the fidget table replaces the plain standing one
                // when fidgeting is set.
                switch (actionMode) {
                    case 1:
                        frame = StageData.playerStandMeleeFrames[actionFrame];
                        break;
                    case 2:
                        frame = StageData.playerStandShootUpFrames[actionFrame];
                        break;
                    case 3:
                        frame = StageData.playerStandThrowFrames[actionFrame];
                        break;
                    case 5:
                        frame = StageData.playerStandShootFrames[actionFrame];
                        break;
                    default:
                        if (fidgeting) {
                            frame = StageData.playerFidgetFrames[poseFrame];
                        } else {
                            frame = StageData.playerStandFrames[poseFrame];
                        }
                        break;
                }
            }
        }

        return frame;
    }

    /**
     * Lifts the player by the ground offset and ends any jump. A downward shot cannot continue on
     * the ground, so modes 4 and 9 end with the landing.
     */
    private static final void landPlayer(int groundOffset) {
        player.setY(player.getY() - groundOffset);
        player.actionState = 0;
        player.actionTimer = 0;
        player.dirty = true;
        if (actionMode == 4 || actionMode == 9) {
            actionMode = 0;
            burstTick = 0;
        }
    }

    /**
     * Runs the player's physics and damage each tick: the invulnerability timer, the death
     * countdown, the jump rise and fall, landing on ground or groundY, and hits from enemy shots.
     */
    private static final void updatePlayer2() {
        // invulnerableUntil also drives the blink in renderPlayer, so the invulnerability and the blinking
        // end on the same frame.
        if (Game.frameCount >= invulnerableUntil) {
            isInvulnerable = false;
        }

        if (phase == 0) {
            // walkStep is rewritten every tick from player.crouching.
            walkStep = player.crouching ? 3 : 6;
            // deathTicks -1 means no countdown. Otherwise the stage advances once the counter
            // passes playerDeathFrames.length + 20, e.g. past 30 with 10 entries.
            if (deathTicks != -1) {
                deathTicks++;
                if (deathTicks > StageData.playerDeathFrames.length + 20) {
                    updateLivesState();
                    return;
                }
            }

            // On the ground state 3 is applied only while player.dirty is false; landPlayer and
            // the groundY landing set it.
            if (player.actionState == 0) {
                if (!player.dirty) {
                    setSpriteState(player, 3);
                }
            } else {
                // jump: rise while the timer is low, then fall
                if (player.actionTimer > 6) {
                    player.actionState = 3;
                } else if (player.actionTimer <= 5) {
                    player.actionState = 1;
                    if (isFloorClear()) {
                        player.setY(player.getY() - jumpSpeed);
                    } else {
                        // A ceiling cuts the rise short: the timer jumps to 5 and the next tick
                        // switches to the top of the jump.
                        player.actionTimer = 5;
                        player.actionState = 2;
                    }
                } else {
                    player.actionState = 2;
                }

                // With jumpSpeed 8, timer values 0 to 5 rise 8 pixels each, 48 in all; value 6 is
                // the top and from 7 on the state is falling.
                ++player.actionTimer;
            }

            // Ground is sampled before the fall is applied; a second sample after the move catches
            // what the fall reached.
            int groundOffset = getGroundOffsetAtPlayer();
            // playerPose 7 ignores platforms, leaving only groundY to stop a fall.
            if (phase == 0 && playerPose == 7) {
                groundOffset = -1;
            }

            // groundY is a hard floor: reaching it lands the player even with no tile beneath.
            if (player.y >= groundY) {
                player.y = groundY;
                if (player.actionState > 0) {
                    landPlayer(0);
                    if (deathTicks == -1) {
                        player.animId = -1;
                        player.frame = StageData.playerStandFrames[0];
                    }
                }

                player.dirty = true;
            } else if (groundOffset == -1 && player.actionState == 0) {
                // Walking off an edge starts a fall with the timer already past the rise, so no
                // upward push follows.
                player.actionState = 3;
                player.actionTimer = 8;
            } else if (groundOffset == -1 && player.actionState != 1 && player.y < groundY) {
                // Falling moves the player down by Game.fallSpeed per tick while no ground is
                // found and the player is not rising.
                player.setY(player.getY() + Game.fallSpeed);
            }

            // A rising player passes through ground rather than landing on it.
            if ((groundOffset = getGroundOffsetAtPlayer()) != -1 && player.actionState != 1) {
                landPlayer(groundOffset);
            }
        }

        int hit;
        if ((hit = interactWithSprite(player, 0)) != -1) {
            Sprite enemy;
            // Kind 23 shots are drawn as slanted lines, so the box overlap is refined by testing
            // the diagonal of their box in 14 overlapping pieces, each 2/16 of its length.
            if ((enemy = shotPool[hit]).kind == 23) {
                int slotCount = 1;
                if (player.frames != null) {
                    slotCount = player.frames.length;
                }

                int enemyFrame = enemy.frame;
                int playerFrame = player.frame;
                boolean collision = false;
                int left = enemy.hitLeft(0, enemyFrame);
                int right = enemy.hitRight(0, enemyFrame);
                int top = enemy.hitBottom(0, enemyFrame);
                int bottom = enemy.hitTop(0, enemyFrame);
                int dx = right - left;
                int dy = bottom - top;

                // test the diagonal of the enemy box in short overlapping segments
                for (int i = 0; i < 14; i++) {
                    int x0 = left + (i * dx >> 4);
                    int x1 = left + ((i + 2) * dx >> 4);
                    int y0 = top + (i * dy >> 4);
                    int y1 = top + ((i + 2) * dy >> 4);
                    if (x1 < x0) {
                        int tmp = x1;
                        x1 = x0;
                        x0 = tmp;
                    }

                    for (int j = 0; j < slotCount; j++) {
                        int boxLeft = player.hitLeft(j, playerFrame);
                        int boxRight = player.hitRight(j, playerFrame);
                        int boxTop = player.hitTop(j, playerFrame);
                        int boxBottom = player.hitBottom(j, playerFrame);
                        if (x0 <= boxRight && x1 >= boxLeft && y0 <= boxBottom && y1 >= boxTop) {
                            collision = true;
                        }
                    }
                }

                // Without a hit on the diagonal this shot causes no damage this tick.
                if (!collision) {
                    return;
                }
            }

            // The sprite's kind indexes GameConfig.shotDamageByKind, so every kind that can be hit needs an
            // entry there.
            hurtPlayer(GameConfig.shotDamageByKind[shotPool[hit].kind]);
        }
    }

    /**
     * Advances the scene by one frame according to gameState. During play the updaters run in a
     * fixed order: spawning and the spawn lock, input and player physics, shooting, then actors,
     * shots, blocks, particles and pickups, then the strips, the player animation, the shake and
     * the end-of-stage check. Any exception ends the tick silently.
     */
    public static final void tick() {
        try {
            switch (gameState) {
                case 0:
                    spawnFromMap();
                    updateSpawnState();
                    updateState();
                    updatePlayer2();
                    updateShooting();
                    updateAllSprites();
                    updateShots();
                    updateEntities();
                    updateParticles();
                    updatePickups();
                    // With no drift the strip sits at minus half the camera x, wrapped to the
                    // image width in 8.8 fixed point: scrollX 100 and width 64 give -(12800 %
                    // 16384) = -12800, that is -50 pixels.
                    if (topImageWidth > 0) {
                        int scrollOff;
                        if (topStripDrift == 0) {
                            scrollOff = -((Game.scrollX << 7) % (topImageWidth << 8));
                        } else {
                            scrollX += topStripDrift;
                            scrollOff = scrollX % (topImageWidth << 8);
                        }

                        scrollX = scrollOff;
                        // The bottom strip is handled only when a top strip exists.
                        if (bottomImageWidth != 0) {
                            int scrollOff2;
                            if (bottomStripDrift == 0) {
                                scrollOff2 = -((Game.scrollX << 7) % (bottomImageWidth << 8));
                            } else {
                                scrollY += bottomStripDrift;
                                scrollOff2 = scrollY % (bottomImageWidth << 8);
                            }

                            scrollY = scrollOff2;
                        }
                    }

                    // The player's animation advances after all movement, so it shows this tick's
                    // frame choice.
                    player.advance();
                    updateShake();
                    // Once the player is within half a screen of the map's right end, the stage
                    // ends as soon as every remaining actor is a kind 17.
                    if (player.x >= boundaryX - (GameCanvas.screenWidth >> 1)) {
                        if (activeActorCount != 0) {
                            int count = 0;
                            for (int i = 0; i < 25; i++) {
                                if (sprites[i].active && sprites[i].kind == 17) {
                                    count++;
                                }
                            }

                            if (activeActorCount == count) {
                                finishStage();
                            }
                        } else {
                            finishStage();
                        }
                    }

                    bossIntro = true;
                    // Game's hit pause counts down by one each play tick.
                    if (0 != Game.hitPauseTimer) {
                        Game.hitPauseTimer--;
                    }

                    // A -2 lock lasts one tick before it returns to -1 and free scrolling.
                    if (scrollLockX == -2) {
                        scrollLockX = -1;
                        break;
                    }
                    return;
                case 2:
                case 5:
                    updateState();
                    break;
                // During both countdowns the world keeps moving but there is no input, spawning or
                // player physics.
                case 4:
                case 9:
                    updateAllSprites();
                    updateShots();
                    updateParticles();
                    updatePickups();
                    player.advance();
                    if (Game.timers[3] == 0) {
                        // After the stage-clear countdown the top strip is dropped and the results
                        // panel starts with Game.timers[6] at 0.
                        if (gameState == 9) {
                            Game.timers[6] = 0;
                            topImageWidth = 0;
                            topImage = null;
                            gameState = 2;
                            break;
                        }

                        // After the state 4 countdown the score is kept; Game then opens its menu,
                        // or the results with the stage parameters reloaded.
                        if (gameState == 4) {
                            totalScore = score;
                            if (Game.menuMode == 0) {
                                Game.openMenu();
                                break;
                            }

                            Game.openResults();
                            loadStageParams();
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Draws the player, skipping every even frame while invulnerableUntil lies ahead, so the
     * sprite blinks.
     */
    private static final void renderPlayer(Graphics graphics) {
        // blink while invulnerable
        if (invulnerableUntil > Game.frameCount && Game.frameCount % 2 == 0) {
            return;
        }
        player.paint(graphics);
    }
    public static int dissolveTimer;
    private static boolean fullRedraw;
    private static byte maxAnimFrame;
    private static int backColor;
    private static int groundColor;
    private static int topStripY;
    private static int bottomStripY;
    private static short[] mapTiles;
    public static int centerOffset;

    /**
     * Draws one frame. The shake offset becomes the translation, otherwise any leftover
     * translation is undone, and the HUD later removes the translation again for itself.
     */
    public static void paint(Graphics g) {
        try {
            if (shaking) g.translate(baseTranslateX, baseTranslateY);
            else g.translate(-g.getTranslateX(), -g.getTranslateY());
            // Substates 0 and 5 draw the scene only after bossIntro; 9 always draws it; 2
            // draws only the background and panel; any other state draws nothing.
            switch (gameState) {
                case 0:
                case 5:
                    if (!bossIntro) {
                        return;
                    }
                    break;
                case 2:
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    paintBackground(g);
                    drawResults(g);
                    return;
                case 9:
                    break;
                default:
                    return;
            }
            try {
                // Every map layer updates the backdrop buffer before it is copied to the screen.
                for (int i = 0; i < fadeTimer; i++) {
                    paintLayer(i);
                }

                // the backdrop is a wrapping buffer: draw it in two pieces around the scroll seam
                int mErr = Game.scrollX % 16;
                // With a 192-pixel buffer and Game.scrollX 250, mErr is 10 and yErr 240 % 192 =
                // 48: buffer columns 58 to 191 appear at screen x 0 to 133 and columns 0 to 47
                // follow from x 134.
                int yErr = (Game.scrollX - mErr) % backdropImage.getWidth();
                g.setClip(0, 0, backdropImage.getWidth() - yErr - mErr, backdropImage.getHeight());
                g.drawImage(backdropImage, -yErr - mErr, 0, 0);
                g.setClip(backdropImage.getWidth() - yErr - mErr, 0, yErr, backdropImage.getHeight());
                g.drawImage(backdropImage, backdropImage.getWidth() - yErr - mErr, 0, 0);
                fullRedraw = false;
            } catch (Throwable th) {}

            // Sprites are drawn in this order, so later ones overlap earlier ones; the HUD and
            // messages go on top.
            drawBlocks(g);
            drawActors(g);
            renderPlayer(g);
            drawEffects(g);
            drawParticles(g);
            drawPickups(g);

            drawHud(g);
            drawMessage(g);
        } catch (Throwable th2) {}
    }

    /**
     * Fills the area with backColor when no top strip exists. Otherwise it tiles the top strip
     * across the buffer width at topStripY relative to the camera, filling above it with backColor
     * and below with groundColor, then tiles the bottom strip unless it is flagged as flipped.
     */
    private static final void paintBackground(Graphics g) {
        int width = backdropImage.getWidth();
        // With GameConfig.musicEnabled the whole area is cleared to backColor first.
        if (GameConfig.musicEnabled) {
            g.setClip(0, 0, width + 0, GameCanvas.screenHeight + 0);
            g.setColor(backColor);
            g.fillRect(0, 0, width + 0, GameCanvas.screenHeight + 0);
        }
        if (topImageWidth == 0 || topImage == null) {
            g.setClip(0, 0, width + 0, GameCanvas.screenHeight + 0);
            g.setColor(backColor);
            g.fillRect(0, 0, width + 0, GameCanvas.screenHeight + 0);
            return;
        }
        // scrollX is 8.8 fixed point, so 0x1400 gives 20 pixels. A positive start steps back
        // one strip width so the left edge is covered.
        int x = scrollX >> 8;
        if (x > 0) {
            x -= topImageWidth;
        }
        // The strip is placed in world y, so it moves with the vertical scroll.
        int y = topStripY - Game.scrollY;
        // The gap above the strip gets backColor.
        if (y > topMargin()) {
            g.setColor(backColor);
            g.fillRect(0, 0, width + 0, y + 0);
        }
        for (; x < width; x += topImageWidth) {
            g.drawImage(topImage, x, y, 20);
        }
        // The gap below the strip gets groundColor.
        if (y + topImageHeight < GameCanvas.screenHeight - topMargin() - bottomMargin()) {
            g.setColor(groundColor);
            g.fillRect(0, y + topImageHeight, width, GameCanvas.screenHeight - topMargin() - bottomMargin());
        }
        // A bottom strip marked by a negative id in the stage layout is not drawn here.
        if (flipBottomImage || bottomImageWidth == 0) {
            return;
        }
        // The bottom strip is also 8.8 fixed point and advances by bottomImageWidth per copy.
        int bottomX = scrollY >> 8;
        if (bottomX > 0) {
            bottomX -= bottomImageWidth;
        }
        // The bottom strip uses the same left-edge rule and moves with the vertical scroll too.
        int bottomY = bottomStripY - Game.scrollY;
        while (bottomX < width) {
            g.drawImage(bottomStrip, bottomX, bottomY, 20);
            bottomX += bottomImageWidth;
        }
    }

    /**
     * Reads the stage's .lvl file in DataInputStream's big-endian order: the layer count and map
     * size, every layer's tiles, two colours, the strip drifts and placement, the packed spawn
     * entries and the packed block records. Any failure is swallowed and leaves fullRedraw unset.
     */
    private static void loadLevel() {
        int index = levelIndex;
        try {
            DataInputStream dataInputStream = null;

            try {
                // Column 1 of the stage layout names the map file.
                dataInputStream = ResourceLoader.openResource(new StringBuffer().append(StageData.stageNames[StageData.stageLayouts[index][1]]).append(".lvl").toString());

                DataInputStream dataInputStream2 = dataInputStream;
                layerCount = dataInputStream2.readByte();
                fadeTimer = layerCount;
                mapCols = dataInputStream2.readShort();
                mapRows = dataInputStream2.readShort();

                // Tiles are stored layer after layer in row-major order, mapCols to a row.
                mapTiles = new short[mapCols * mapRows * layerCount];
                int pos = 0;
                for (int layer = 0; layer < layerCount; layer++) {
                    // Layers after the first repeat their width and height, which are read and
                    // skipped.
                    if (layer != 0) {
                        dataInputStream2.readShort();
                        dataInputStream2.readShort();
                    }

                    for (int row = 0; row < mapRows - 1; row++) {
                        for (int column = 0; column < mapCols; column++) {
                            mapTiles[pos++] = dataInputStream2.readShort();
                        }
                    }
                    // The last row of each layer gets bit 0x8000, the ground bit tested by
                    // getGroundOffset and isSolidTile.
                    for (int column = 0; column < mapCols; column++) {
                        mapTiles[pos++] = (short) (dataInputStream2.readShort() | 0x8000); //Letzte Zeile
                    }
                }

                // backColor fills above the top strip and groundColor below it.
                backColor = dataInputStream2.readInt();
                groundColor = dataInputStream2.readInt();
                // Two tile counts scaled to pixels become the negated strip drifts in 8.8 fixed
                // point: a count of 2 gives -32, an eighth of a pixel per tick.
                int startTileX = dataInputStream2.readShort() * 16;
                int startTileY = dataInputStream2.readShort() * 16;
                topStripDrift = -startTileX;
                bottomStripDrift = -startTileY;
                // bit 7 set: the strip is placed relative to the bottom of the map
                byte topFlags = dataInputStream2.readByte();
                byte bottomFlags = dataInputStream2.readByte();
                // With bit 7 set and the image present, y counts up from the map bottom. For
                // mapRows 15, height 64 and flags 0x85 this is 240 - 64 - 5 = 171. Otherwise the
                // low 7 bits are an absolute y.
                topStripY = (topFlags & 128) != 0 && topImage != null ? (mapRows * 16) - topImage.getHeight() - (topFlags & 127) : (topFlags & 127);
                bottomStripY = (bottomFlags & 128) != 0 && bottomStrip != null ? (mapRows * 16) - bottomStrip.getHeight() - (bottomFlags & 127) : (bottomFlags & 127);

                // With mapCols 100 and screen width 176 this is 98 * 16 - 176 = 1392.
                maxScrollX = ((mapCols - 2) * 16) - GameCanvas.screenWidth;
                boundaryX = mapCols * 16;
                // The entry count is read unsigned, so 200 stays 200.
                entryCount = dataInputStream2.readByte() & 255;
                entryKinds = new byte[entryCount];
                entryColumns = new short[entryCount];
                entryRows = new short[entryCount];
                entryGroups = new byte[entryCount];
                entrySeconds = new byte[entryCount];
                entryActorCaps = new byte[entryCount];
                entrySpawned = new boolean[entryCount];
                entryFromRight = new boolean[entryCount];
                entryItems = new byte[entryCount];

                int slot = 0;
                maxAnimFrame = 0;
                for (int k = 0; k < entryCount; k++) {
                    // packed entry: type(5) value(8) y(5) blocked(1) frame(3) timing(5) entryItems(5)
                    int readInt = dataInputStream2.readInt();
                    int type = (readInt >> 27) & 31;
                    int value = (readInt >> 19) & 255;
                    int posY = (readInt >> 14) & 31;
                    int blocked = (readInt >> 13) & 1;
                    int frame = (readInt >> 10) & 7;
                    int timing = (readInt >> 5) & 31;
                    int regenValue = readInt & 31;
                    int timer;
                    int size;

                    // Timing bit 4 picks the meaning of its low four bits. Clear: a delay in
                    // seconds with no actor cap (127), so 0x05 waits 5 seconds. Set: a cap with no
                    // delay, so 0x13 allows at most 3 active actors.
                    if ((timing & 16) == 0) {
                        timer = timing & 15;
                        size = 127;
                    } else {
                        timer = 0;
                        size = timing & 15;
                    }

                    // Largest group number in the map.
                    if (frame > maxAnimFrame) {
                        maxAnimFrame = (byte) frame;
                    }

                    // These kinds are placed two tiles lower than the map row says.
                    if (type == 26 || type == 15 || type == 5 || type == 16 || type == 23) {
                        posY += 2;
                    }
                    entryKinds[slot] = (byte) type;
                    // Kinds 0 to 3 and the listed kinds keep their number; any other kind is
                    // stored as 0.
                    if (type > 3 &&
                            type != 17 &&
                            type != 23 &&
                            type != 25 &&
                            type != 26 &&
                            type != 6 &&
                            type != 7 &&
                            type != 15 &&
                            type != 10 &&
                            type != 5 &&
                            type != 14 &&
                            type != 16) {
                        entryKinds[slot] = 0;
                    }
                    entryColumns[slot] = (short) value;
                    entryRows[slot] = (short) posY;
                    entryGroups[slot] = (byte) frame;
                    entrySpawned[slot] = false;
                    entrySeconds[slot] = (byte) timer;
                    entryActorCaps[slot] = (byte) size;
                    entryFromRight[slot] = blocked == 1;
                    entryItems[slot] = (byte) regenValue;
                    slot++;
                }
                // Block records follow the entries; their count is also an unsigned byte.
                blockCount = dataInputStream2.readByte() & 255;
                if (blockCount != 0) {
                    blockRows = new byte[blockCount];
                    blockColumns = new byte[blockCount];
                    blockSprites = new byte[blockCount];
                    blockFlags = new byte[blockCount];
                }
                for (int k = 0; k < blockCount; k++) {
                    // Block record: sprite 5 bits, column 8 bits, row 5 bits, flags 4 bits; the
                    // low 10 bits are not read.
                    int readInt2 = dataInputStream2.readInt();
                    int phase = (readInt2 >> 27) & 31;
                    int target = (readInt2 >> 19) & 255;
                    int kind = (readInt2 >> 14) & 31;
                    int flags = (readInt2 >> 10) & 15;
                    blockSprites[k] = (byte) phase;
                    // A column above 127 wraps in the byte and is read back with & 255.
                    blockColumns[k] = (byte) target;
                    blockRows[k] = (byte) kind;
                    blockFlags[k] = (byte) flags;
                }

                // Maps with a kind 25 entry start the player higher, at y 80 instead of 176.
                playerStartY = mapHasKind(25) ? 80 : 176;
                playerLeftBound = 64;
            } finally {
                dataInputStream.close();
            }
            fullRedraw = true;
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the layer 0 tile word at tile coordinates, flag bits included.
     */
    private static int tileAt(int tx, int ty) {
        int i = 0;
        if (tx < 0 || tx >= mapCols || ty < 0 || ty >= mapRows) {
            // Outside the map only rows at or below mapRows report the bottom flag. Left, right
            // and above return 0. This indexes layer 0 only.
            i = ty >= mapRows ? 32768 : 0;
        } else {
            // Flag bits 0x1000 (wall), 0x2000 (low ceiling), 0x4000 (stops shots) and 0x8000
            // (ground) sit above the tile number in the low byte.
            i = mapTiles[(ty * mapCols) + tx];
        }
        return i;
    }

    /**
     * A negative y is clamped to row 0, and division truncating toward zero already maps -1..-15
     * there. x is not clamped, so it must lie within 0..mapCols*16-1. Only the low 8 bits, the
     * tile number, are returned.
     */
    private static int tileIndexAt(int x, int y, int layer) {
        int i = layer * mapCols * mapRows;
        int i2 = y / 16;
        int i3 = i2 < 0 ? -i2 : 0;
        int i4 = (i2 + i3) * mapCols;
        int i5 = x / 16;
        return mapTiles[i + i4 + i5] & 0xff;
    }

    /**
     * Brings one layer of the backdrop buffer up to date. After a map load, fullRedraw redraws
     * every visible tile, with layer 0 painting the background first. Otherwise only the single
     * column that scrolling uncovered is drawn, at the buffer position given by its world x modulo
     * the buffer width.
     */
    private static final void paintLayer(int layer) {
        Graphics graphics = backdropImage.getGraphics();
        if (fullRedraw) {
            // redraw the whole visible part of the layer
            drawnColumns[layer] = 0;
            // A layer past layerCount has nothing to draw.
            if (layer >= layerCount) {
                return;
            }
            // Only layer 0 paints the background, so higher layers draw over it.
            if (layer == 0) {
                graphics.setClip(0, topMargin(), GameCanvas.screenWidth + 16, GameCanvas.screenHeight - topMargin() - bottomMargin());
                paintBackground(graphics);
            }
            graphics.setClip(0, topMargin(), GameCanvas.screenWidth + 16, GameCanvas.screenHeight - topMargin() - bottomMargin());
            int layerBase = layer * mapCols * mapRows;
            // Game.scrollY 40 gives firstRow 2 and rowOffset 8, so drawing starts at y -8.
            int firstRow = Game.scrollY / 16;
            int rowOffset = Game.scrollY % 16;
            int skipRows = 0;
            // Rows above the map are skipped and the row count is cut at the map bottom.
            if (firstRow < 0) {
                skipRows = -firstRow;
            }
            int rowEnd = visibleRows;
            if (firstRow + rowEnd > mapRows) {
                rowEnd = mapRows - firstRow;
            }
            int drawY = (skipRows * 16) - rowOffset;
            int rowIndex = ((firstRow + skipRows) * mapCols) + layerBase;
            for (int row = skipRows; row < rowEnd; row++) {
                int firstColumn = Game.scrollX / 16;
                int skipColumns = 0;
                if (firstColumn < 0) {
                    skipColumns = -firstColumn;
                }
                // One column beyond visibleColumns covers the partly scrolled tile at the right.
                int columnEnd = visibleColumns + 1;
                if (firstColumn + columnEnd > mapCols) {
                    columnEnd = mapCols - firstColumn;
                }
                int drawX = 0;
                for (int column = skipColumns; column < columnEnd; column++) {
                    short s = mapTiles[rowIndex + (firstColumn + column)];
                    int tile = s & 0xff;
                    // Tile 0 is empty; tile n is taken from row n - 1 of the tile sheet.
                    if (tile != 0) {
                        GameCanvas.drawImageClipped(graphics, tileSheet, 0, (tile - 1) * 16, 16, 16, drawX, drawY, 20);
                    }
                    drawX += 16;
                }
                rowIndex += mapCols;
                drawY += 16;
            }
            return;
        }
        // draw only the newly exposed column
        int rowOffset = Game.scrollY % 16;
        // Only whole tiles are tracked: alignedX is the scroll x rounded down to 16 pixels.
        int columnOffset = Game.scrollX % 16;
        int startRowY = Game.scrollY - rowOffset;
        int alignedX = Game.scrollX - columnOffset;
        int column = alignedX / 16;
        // drawnColumns[layer] holds the last tile column drawn into the buffer for this layer. An
        // unchanged column means nothing new is exposed.
        if (column == drawnColumns[layer]) {
            return;
        }
        // Pixel x of the column drawn last, compared with alignedX to tell the scroll direction.
        int lastX = drawnColumns[layer] * 16;
        int endY = startRowY + (visibleRows * 16);
        if (endY > mapRows * 16) {
            endY = mapRows * 16;
        }
        int drawY = -rowOffset;
        int drawX;
        // Moving right uncovers world column alignedX + width - 16, moving left column alignedX,
        // each at its world x modulo the buffer width. With width 192 and alignedX 208, world x
        // 384 lands at buffer x 0.
        if (lastX <= alignedX) {
            drawX = alignedX % backdropImage.getWidth() - 16;
            if (drawX < 0) {
                drawX = backdropImage.getWidth() - 16;
            }
        } else {
            drawX = alignedX % backdropImage.getWidth();
        }
        for (int y = startRowY; y < endY; y += 16) {
            // In this path layer 0 repaints the background into just this 16x16 cell before its
            // tile.
            if (layer == 0) {
                graphics.setClip(drawX, drawY, 16, 16);
                paintBackground(graphics);
            }
            int tile = tileIndexAt(lastX <= alignedX ? alignedX + backdropImage.getWidth() - 16 : alignedX, y, layer);
            if (tile != 0) {
                GameCanvas.drawImageClipped(graphics, tileSheet, 0, (tile - 1) * 16, 16, 16, drawX, drawY, 20);
            }
            drawY += 16;
        }
        // Recording the column stops the same column from being drawn again while scrolling stays
        // within this tile.
        drawnColumns[layer] = column;
    }

    /**
     * Returns 80 percent of value, rounded toward zero: 1000 gives 800.
     */
    private static final int percentOf(int value) {
        return (value * 80) / 100;
    }

    /**
     * Stores state on the sprite and, for states 1 to 3, selects animation 4, 5 or 6; any other
     * state keeps the current animation.
     */
    private static final void setSpriteState(Sprite sprite, int state) {
        switch (state) {
            case 1:
                sprite.animation = 4;
                break;
            case 2:
                sprite.animation = 5;
                break;
            case 3:
                sprite.animation = 6;
                break;
        }
        sprite.state = state;
    }

    /**
     * Spawns a shot with owner 0, so counted player shots use up weaponAmmo.
     */
    private static final int spawnShot(int type, int x, int y, int velX, int velY, boolean counted) {
        return spawnOwnedShot(type, x, y, velX, velY, counted, 0);
    }

    /**
     * Fills array with the direction from (x, y) to (targetX, targetY), with a dead zone of 15 on
     * each axis. Slots 0 and 1 get -1, 0 or 1; slot 2 a heading of 0 straight up, 1 up-diagonal, 2
     * level, 3 down-diagonal or 4 straight down; slot 3 is 1 when the target is to the left. From
     * (0, 0) to (0, -40) gives 0, -1, 0, 0.
     */
    private static final void setDirection(int[] array, int x, int y, int targetX, int targetY) {
        if (x < targetX - 15) {
            array[0] = 1;
        } else if (x > targetX + 15) {
            array[0] = -1;
        } else {
            array[0] = 0;
        }
        if (y < targetY - 15) {
            array[1] = 1;
        } else if (y > targetY + 15) {
            array[1] = -1;
        } else {
            array[1] = 0;
        }
        // The heading is worked out from the vertical sign first, then from whether there is any
        // horizontal part.
        if (array[1] < 0) {
            if (array[0] != 0) {
                array[2] = 1;
            } else {
                array[2] = 0;
            }
        } else if (array[1] > 0) {
            if (array[0] != 0) {
                array[2] = 3;
            } else {
                array[2] = 4;
            }
        } else {
            array[2] = 2;
        }
        if (array[0] < 0) {
            array[3] = 1;
        } else {
            array[3] = 0;
        }
    }
  /**
   * Left x of the health bar, drawn under the score line.
   */
  private static int boardTop;
  /**
   * Top y of the health bar, barY plus one text line.
   */
  private static int boardBottom;
  /**
   * Left x of the content inside the weapon panel.
   */
  private static int boardInnerX;
  public static int activeSlot = -1;

  /**
   * Claims the highest free shot slot, returning -1 when all ten are busy, and sets it up for the
   * given kind: frames, speed changes and, for kinds 5, 18 and 23, a banded effect whose velocity
   * holds its extent in pixels. x and y arrive in screen pixels and are stored as fixed-point
   * world positions.
   */
  private static final int spawnOwnedShot(int type, int x, int y, int velX, int velY, boolean counted, int owner) {
    int slot = -1;

    // take the highest free slot of the pool
    for (int i = 10; i-- != 0;) {
      if (!shotPool[i].active) {
        slot = i;
        break;
      }
    }

    if (slot != -1) {
      Sprite fx;
      (fx = shotPool[slot]).visible = true;
      // Every field a previous shot could have changed is reset, since slots are reused.
      fx.kind = type;
      fx.active = true;
      fx.frame = 0;
      fx.facingLeft = false;
      fx.visible = true;
      fx.stepCount = 0;
      fx.animId = -1;
      fx.duration = 0;
      fx.interactable = true;
      fx.setAnimation(15);
      fx.velocity[0] = velX;
      fx.velocity[1] = velY;
      fx.stripes = null;
      // directionScratch is reused as scratch space: after setDirection, index 3 is read as the flip
      // flag and index 2 as the speed.
      setDirection(directionScratch, 0, 0, fx.velocity[0], fx.velocity[1]);
      fx.facingLeft = directionScratch[3] != 0;
      // The heading index is passed negated to setFrames for kinds whose look depends on
      // direction.
      int speed = directionScratch[2];

      // reduced folds the five headings into three: 0 and 1 become 0, 2 and 3 become 1, and 4
      // becomes 2.
      int reduced;
      if ((reduced = directionScratch[2]) > 0) {
        reduced--;
      }

      if (reduced > 1) {
        reduced--;
      }

      switch(fx.kind) {
        case 0:
          fx.setFrames(0, StageData.shot0Frames, StageData.shot0Frames.length, true);
          break;
        case 1:
          fx.setFrames(2, StageData.shot1Frames, -speed, true);
          // Kind 1 shots jitter across their line of travel using a GameConfig.shot1Jitter cycle
          // indexed by the frame count.
          if (velX == 0) {
            x += GameConfig.shot1Jitter[Game.frameCount % GameConfig.shot1Jitter.length];
          } else {
            y += GameConfig.shot1Jitter[Game.frameCount % GameConfig.shot1Jitter.length];
          }
          break;
        case 2:
          fx.setFrames(4, StageData.shot2Frames, -reduced, true);
          // Kind 2 starts at a sixteenth of the given speed; updateShots speeds it up on steps 4
          // and 5.
          fx.velocity[0] >>= 4;
          fx.velocity[1] >>= 4;
          break;
        case 3:
          fx.setFrames(3, StageData.shot3Frames, -reduced, false);
          break;
        case 4:
          // Kind 4 remembers its spawn frame and owner and moves at twice the given speed.
          fx.startFrame = Game.frameCount;
          fx.extraArg = owner;
          fx.velocity[0] *= 2;
          fx.velocity[1] *= 2;
          fx.setFrames(9, StageData.shot4Frames, StageData.shot4Frames.length, false);
          break;
        case 5:
          fx.frame = -1;
          fx.stripes = new int[2];
          // The axis of motion reaches from the origin to the screen edge it faces. The
          // other axis is 5 pixels thick.
          if (velX == 0) {
            // Direction 1 splits the width into bands, direction 0 the height.
            fx.direction = 1;
            fx.velocity[0] = MathUtil.toFixed(5);
            if (velY < 0) {
              fx.velocity[1] = -MathUtil.toFixed(y);
            } else {
              fx.velocity[1] = MathUtil.toFixed(GameCanvas.screenHeight - y);
            }
          } else {
            fx.direction = 0;
            fx.velocity[1] = MathUtil.toFixed(5);
            if (velX < 0) {
              fx.velocity[0] = -MathUtil.toFixed(x);
            } else {
              fx.velocity[0] = MathUtil.toFixed(GameCanvas.screenWidth - x);
            }
          }

          // stripes[1] is the number of bands drawStripes splits the extent into; duration 1 lets
          // kind 5 last a single tick.
          fx.stripes[1] = 5;
          fx.duration = 1;
          fx.phase = Game.frameCount;
          break;
        case 8:
          // Kind 8 starts invisible.
          fx.visible = false;
          fx.setFrames(7, StageData.shot8Frames, StageData.shot8Frames.length, true);
          break;
        case 9:
          // Kinds 9 and 20 take the opposite of the facing setDirection gave.
          fx.facingLeft = !fx.facingLeft;
          fx.visible = false;
          fx.setFrames(6, StageData.shot9Frames, StageData.shot9Frames.length, true);
          break;
        case 10:
          fx.setFrames(11, StageData.shot10Frames, StageData.shot10Frames.length, true);
          break;
        case 11:
          fx.setFrames(8, StageData.shellFrames, StageData.shellFrames.length, true);
          break;
        case 12:
          fx.setFrames(15, StageData.shot12Frames, StageData.shot12Frames.length, true);
          break;
        case 13:
          fx.setFrames(12, StageData.shot13Frames, -speed, true);
          break;
        case 14:
          fx.setFrames(13, StageData.shot14Frames, StageData.shot14Frames.length, true);
          break;
        case 15:
          fx.setFrames(14, StageData.shot15Frames, StageData.shot15Frames.length, true);
          fx.setStep(2);
          break;
        case 16:
          fx.setFrames(16, StageData.shot16Frames, StageData.shot16Frames.length, true);
          break;
        case 17:
          fx.setFrames(17, StageData.shot17Frames, StageData.shot17Frames.length, true);
          break;
        case 18:
          fx.frame = -1;
          fx.stripes = new int[2];
          fx.direction = 1;
          // Kind 18 is a fifth of the screen width across and reaches from its origin up to the
          // top, or down to groundY; it lasts 25 ticks in 9 bands.
          fx.velocity[0] = MathUtil.toFixed(GameCanvas.screenWidth / 5);
          if (velY < 0) {
            fx.velocity[1] = -MathUtil.toFixed(y);
          } else {
            fx.velocity[1] = MathUtil.toFixed(groundY - Game.scrollY - y);
          }

          fx.stripes[1] = 9;
          fx.duration = 25;
          fx.phase = 0;
          break;
        case 19:
          fx.setFrames(19, StageData.shot19Frames, StageData.shot19Frames.length, true);
          fx.visible = false;
          break;
        case 20:
          fx.facingLeft = !fx.facingLeft;
          fx.visible = false;
          fx.setFrames(20, StageData.shot20Frames, StageData.shot20Frames.length, true);
          break;
        case 21:
          fx.setFrames(21, StageData.shot21Frames, StageData.shot21Frames.length, true);
          fx.setStep(-1);
          fx.stateFlags[1] = 1;
          fx.velocity[0] = GameConfig.bomberBombSpeedX;
          fx.visible = true;
          break;
        case 22:
          fx.setAnimation(36);
          fx.setStep(2);
          break;
        case 23:
          // Kind 23 is drawn as 30 lines and lasts 30 ticks; its x moves by half its horizontal
          // extent so the lines centre on the origin.
          fx.frame = -1;
          fx.stripes = new int[2];
          fx.direction = 2;
          x += MathUtil.toPixels(fx.velocity[0]) >> 1;
          fx.stripes[1] = 30;
          fx.duration = 30;
          fx.phase = 0;
          break;
        case 24:
          fx.setFrames(22, StageData.shot24Frames, StageData.shot24Frames.length, true);
          break;
        case 25:
          fx.setFrames(8, StageData.shellFrames, StageData.shellFrames.length, true);
          fx.setStep(-1);
          // Kind 25 ignores the given speeds and uses the configured shell speeds.
          fx.velocity[1] = GameConfig.pillboxShellSpeedY;
          fx.velocity[0] = GameConfig.pillboxShellSpeedX;
          fx.visible = true;
          break;
        default:
          break;
      }

      // The screen position plus the camera gives the world position, kept in fixed point.
      fx.x = MathUtil.toFixed(x + Game.scrollX);
      fx.y = MathUtil.toFixed(y + Game.scrollY);
      if (counted) {
        fx.layer = 0;
        // Only counted shots of owner 0, and never type 8, use up weaponAmmo. Reaching zero clamps
        // it and clears heldWeapon.
        if (owner == 0 && fx.kind != 8 && --weaponAmmo <= 0) {
          weaponAmmo = 0;
          heldWeapon = 0;
        }
      } else {
        fx.layer = 1;
      }
    }

    return slot;
  }

  /**
   * Draws active shots from slot 9 down. A shot whose interactable flag a hit cleared is ended
   * here, after one last draw. Kinds 5, 18 and 23 also draw banded colour effects.
   */
  private static final void drawEffects(Graphics g) {
    for (int i = 10; i-- != 0;) {
      Sprite fx;
      if ((fx = shotPool[i]).active) {
        // An effect whose interactable has been cleared is released here but is still drawn once more
        // in this pass.
        if (!fx.interactable) {
          fx.active = false;
          fx.interactable = true;
        }

        int[] colors;
        switch(fx.kind) {
          case 5:
            fx.drawAt(g, fx.getScreenX(), fx.getScreenY());
            // Kind 5 cycles through eight colour combinations from the low three bits of phase,
            // its spawn frame, with each band darker: phase 5 gives 0xFF00FF, 0xE000E0 and
            // 0xC000C0.
            int red = fx.phase & 1;
            int green = (fx.phase & 2) >> 1;
            int blue = (fx.phase & 4) >> 2;
            (colors = new int[3])[0] = (255 * red << 16) + (255 * green << 8) + 255 * blue;
            colors[1] = (224 * red << 16) + (224 * green << 8) + 224 * blue;
            colors[2] = (192 * red << 16) + (192 * green << 8) + 192 * blue;
            drawStripes(g, fx, colors);
            break;
          case 18:
            // Kind 18 first draws its end frame at the far end of its extent, then the body with
            // frame -1.
            fx.frame = StageData.beamEndFrames[fx.phase % StageData.beamEndFrames.length];
            int offset = MathUtil.toPixels(fx.velocity[1]);
            fx.drawAt(g, fx.getScreenX() + 3, fx.getScreenY() + offset);
            fx.frame = -1;
            fx.drawAt(g, fx.getScreenX(), fx.getScreenY());
            int[] palette = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
            colors = new int[5];
            // walk the palette backwards from the current phase, wrapping around
            int index = fx.phase % palette.length;
            for (int k = 0; k < colors.length; k++) {
              colors[k] = palette[index];
              if (--index < 0) {
                index += palette.length;
              }
            }

            drawStripes(g, fx, colors);
            break;
          case 23:
            // Kind 23 uses the same palette walk as kind 18 but without the end frame.
            fx.drawAt(g, fx.getScreenX(), fx.getScreenY());
            int[] shades = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
            colors = new int[5];
            int shade = fx.phase % shades.length;
            for (int k = 0; k < colors.length; k++) {
              colors[k] = shades[shade];
              if (--shade < 0) {
                shade += shades.length;
              }
            }

            drawStripes(g, fx, colors);
            break;
          default:
            // Anything thrown while drawing is swallowed so that the remaining shots still draw.
            try {
              fx.drawAt(g, fx.getScreenX(), fx.getScreenY());
            } catch (Throwable ignored) {
            }
        }
      }
    }

  }

  // Draws the effect as bands that alternate outward around its origin.
  private static void drawStripes(Graphics g, Sprite fx, int[] colors) {
    // direction 0 stacks bands vertically, direction 1 side by side, and direction 2 draws
    // one-pixel lines. Successive bands move by +1, -2, +3, -4 band widths, so they land at 0, 1,
    // -1, 2, -2 around the origin. The colour index rises after the first band and then every
    // second band, so both bands at the same distance share a colour.
    int left = fx.getScreenX();
    int top = fx.getScreenY();
    int colorIndex = 0;
    int step = 1;
    int sign = 1;
    int width = MathUtil.toPixels(fx.velocity[0]);
    int height = MathUtil.toPixels(fx.velocity[1]);
    int dx;
    int dy;
    if (fx.direction == 0) {
      dx = 0;
      height = dy = height / fx.stripes[1];
      top = top - 0 - (dy >> 1);
    } else if (fx.direction == 1) {
      dy = 0;
      width = dx = width / fx.stripes[1];
      left = left - 0 - (dx >> 1);
    } else {
      dy = 0;
      dx = 1;
      left = left - 0 - (MathUtil.toPixels(fx.velocity[0]) >> 1);
    }

    // left and top may end up past right and bottom when the extent is negative; each band swaps
    // them before drawing.
    int right = left + width;
    int bottom = top + height;
    int count = fx.stripes[1];

    while (count-- != 0) {
      int x0 = left;
      int x1 = right;
      int y0 = top;
      int y1 = bottom;
      if (left > right) {
        x1 = left;
        x0 = right;
      }

      if (top > bottom) {
        y1 = top;
        y0 = bottom;
      }

      g.setColor(colors[colorIndex]);
      if (fx.direction != 2) {
        g.setClip(x0, y0 - 0, x1, y1 + 0);
        g.fillRect(x0, y0 - 0, x1 - x0, y1 - y0 + 0);
      } else {
        if (x0 < 0) {
          x0 = 0;
        }

        if (y0 < 0) {
          y0 = 0;
        }

        g.setClip(x0, y0 - 0, x1 + (y1 - y0), y1 + 0);
        g.drawLine(left, top, right, bottom - 0);
      }

      left += step * dx;
      right += step * dx;
      top += step * dy;
      bottom += step * dy;
      int nextStep = step + sign;
      if (sign == 1 && colorIndex < colors.length - 1) {
        colorIndex++;
      }

      sign = -sign;
      step = -nextStep;
    }

  }

  /**
   * Claims the highest free pickup slot of four, returning -1 when none is free. It places the
   * item at a screen point with x clamped to the screen and sets its frame table from
   * GameConfig.itemFrames; riseLimit is the screen y 32 pixels above the player that updatePickups
   * rises toward.
   */
  private static final int spawnPickup(int type, int layer, int x, int y) {
    int slot = -1;

    for (int i = 4; i-- != 0;) {
      if (!pickupPool[i].active) {
        slot = i;
        break;
      }
    }

    if (slot != -1) {
      Sprite marker;
      (marker = pickupPool[slot]).active = true;
      // Animation phase restarts and the item starts with its first frame.
      marker.phase = 0;
      marker.riseLimit = player.getScreenY() - 32;
      marker.kind = type;
      marker.layer = layer;
      marker.wrap = false;
      marker.setFrames(type, GameConfig.itemFrames[type], GameConfig.itemFrames[type].length, true);
      marker.frame = GameConfig.itemFrames[type][0];
      if (x < 0) {
        x = 0;
      } else if (x > GameCanvas.screenWidth - 0) {
        x = GameCanvas.screenWidth - 0;
      }

      marker.setScreenX(x);
      marker.setScreenY(y);
      marker.visible = true;
    }

    return slot;
  }

  /**
   * Claims the highest free particle slot of 20 at a screen point and picks the animation and
   * frame table for the type; unlisted types keep animation 16 and whatever frames the slot had.
   * With wake set, an explosion (type 0) also damages nearby soldiers. Returns the slot or -1.
   */
  private static final int emitParticle(int type, int x, int y, boolean wake) {
    int slot = -1;

    for (int i = 20; i-- != 0;) {
      if (!particlePool[i].active) {
        slot = i;
        break;
      }
    }

    if (slot != -1) {
      Sprite particle;
      (particle = particlePool[slot]).frame = 0;
      particle.active = true;
      particle.setScreenX(x);
      particle.setScreenY(y);
      particle.velocity[0] = 0;
      particle.velocity[1] = 0;
      particle.kind = type;
      // phase -1 means no time limit; updateParticles then ends the particle only when its
      // animation ends.
      particle.phase = -1;
      particle.setAnimation(16);
      if (type == 0) {
        particle.setFrames(type, GameConfig.explosionFrames, GameConfig.explosionFrames.length, false);
      } else if (type == 5) {
        particle.setAnimation(22);
        particle.setFrames(type, GameConfig.smokeFrames, GameConfig.smokeFrames.length, false);
      } else if (type == 6) {
        particle.setAnimation(21);
        particle.setFrames(type, GameConfig.impactFrames, GameConfig.impactFrames.length, false);
      } else if (type == 12) {
        particle.setAnimation(8);
        particle.setFrames(type, GameConfig.particle12Frames, GameConfig.particle12Frames.length, false);
      } else if (type == 1) {
        particle.setFrames(type, GameConfig.particle1Frames, GameConfig.particle1Frames.length, false);
      } else if (type == 2) {
        particle.setFrames(type, GameConfig.particle2Frames, GameConfig.particle2Frames.length, false);
      } else if (type == 7) {
        particle.setFrames(type, GameConfig.particle7Frames, GameConfig.particle7Frames.length, false);
      } else if (type == 3) {
        particle.setFrames(type, GameConfig.particle3Frames, GameConfig.particle3Frames.length, false);
      }

      if (wake && type == 0) {
        wakeNearbyEnemies(slot);
      }
    }

    return slot;
  }

  /**
   * Moves each active particle by its velocity, sets its screen position from x and y minus the
   * camera scroll, and ends it when its animation ends or Game.frameCount passes a phase other
   * than -1.
   */
  private static final void updateParticles() {
    for (int i = 20; i-- != 0;) {
      Sprite particle;
      if ((particle = particlePool[i]).active) {
        particle.x += particle.velocity[0];
        particle.y += particle.velocity[1];
        particle.setScreenX(particle.x - Game.scrollX);
        particle.setScreenY(particle.y - Game.scrollY);
        // Types 11 to 13 gain a fixed downward pull of shotSpeedY/800 every tick.
        if (particle.kind == 11 || particle.kind == 12 || particle.kind == 13) {
          particle.velocity[1] += GameConfig.shotSpeedY / 800;
        }

        // The animation is ticked after the move, so a particle shows its first frame where it was
        // spawned.
        particle.tick();
        if (particle.animId == -1 || Game.frameCount > particle.phase && particle.phase != -1) {
          particle.active = false;
        }
      }
    }

  }

  /**
   * Draws active particles from slot 19 down.
   */
  private static final void drawParticles(Graphics g) {
    for (int i = 20; i-- != 0;) {
      Sprite particle;
      if ((particle = particlePool[i]).active) {
        particle.paint(g);
      }
    }

  }

  // Formats value with a fixed number of digits; too large values show as "+99..9".
  static final char[] toDigits(int value, int digits) {
    char[] chars = new char[digits];
    int rest = value;
    // Values that do not fit show as "+" and nines: 1234 with 3 digits gives "+999", while 42
    // gives "042".
    if (value >= power(10, digits)) {
      chars = new char[digits + 1];
      chars[0] = '+';

      for(int k = digits; k > 0; --k) {
        chars[k] = '9';
      }
    } else {

      for(int k = digits - 1; k >= 0; --k) {
        int unit = power(10, k);
        int digit = rest / unit;
        // Each digit is stored as '0' plus its value.
        chars[digits - 1 - k] = (char)(digit + 48);
        rest -= digit * unit;
      }
    }

    return chars;
  }

  /**
   * Integer power by repeated multiplication; exponent 0 gives 1. Used here for small powers of
   * ten.
   */
  private static final int power(int base, int exponent) {
    int result = 1;
    for(int i = 0; i < exponent; i++) {
      result *= base;
    }
    return result;
  }

  /**
   * Places the HUD boards. With musicEnabled on a landscape screen, the right soft-key label's
   * width plus 2 is kept free at the right; the weapon panel then sits 93 pixels left of that
   * edge.
   */
  public static final void initLayout() {
    int width = GameConfig.musicEnabled ? (GameCanvas.screenWidth > GameCanvas.screenHeight ? GameCanvas.screenWidth - (Game.textWidth(Game.getText(MenuScreen.rightSoftKeyText)) + 2) : GameCanvas.screenWidth) : GameCanvas.screenWidth;
    boardX = width - 92 - 1;
    barY = 1;
    // The health bar starts one text line below the top of the weapon panel.
    boardBottom = barY + Game.fontHeight;
    boardTop = 1;
    boardInnerX = boardX + 2;

  }

	/**
	 * Draws the HUD in untranslated screen coordinates, so the shake does not move it, and
	 * restores the translation at the end. It shows a blinking alert icon in the first frames, the
	 * health bar, the weapon panel with ammo and grenades, the score and, during play, prisoner
	 * markers and lives.
	 */
	private static final void drawHud(Graphics g)
	{
		final int trX = g.getTranslateX();
		final int trY = g.getTranslateY();

		g.translate(-trX, -trY);
		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The alert shows from frame 21 to frame alertDuration + 19, visible in three frames out
		// of four.
		if (Game.frameCount > 20 && Game.frameCount < alertDuration + 20)
		{
			if (Game.frameCount % 4 < 3)
				g.drawImage(Game.alertIcon, 
						GameCanvas.screenWidth - Game.alertIcon.getWidth() - 10,
						barY + Game.hudText.getFrameHeight() + 10, Graphics.TOP | Graphics.LEFT);
		}

		// Light and dark lines give the bar frame a bevelled edge.
		g.setColor(0xdddddd);
		g.drawLine(boardTop + 1, boardBottom, boardTop + 1, boardBottom);
		g.drawLine(boardTop, boardBottom + 1, boardTop, boardBottom + 1);
		g.setColor(0xbbbbbb);
		g.drawLine(boardTop + 2, boardBottom, boardTop + 71 - 3, boardBottom);
		g.drawLine(boardTop, boardBottom + 2, boardTop, boardBottom + 10 - 2);
		g.setColor(0x506070);
		g.drawLine(boardTop + 1, boardBottom + 10 - 1, boardTop + 71 - 3, boardBottom + 10 - 1);
		g.drawLine(boardTop + 71 - 2, boardBottom + 1, boardTop + 71 - 2, boardBottom + 10 - 2);
		g.setColor(0xff8800);
		// The inner bar is 66 by 6 pixels; orange fills it first and the missing health is painted
		// over from the right. Health 50 of 150 leaves 22 pixels orange and 44 dark.
		g.fillRect(boardTop + 2, boardBottom + 2, 66, 6);
		// width of the part of the bar that is not filled
		final int diff = (66 - (66 * playerHealth / playerHealthMax));
		// At or below lowHealth the empty part blinks red on odd frames.
		g.setColor(playerHealth <= lowHealth && Game.frameCount % 2 >= 1 ? 0xff0000 : 0);
		g.fillRect(
				boardTop + 2 + (66 - diff), boardBottom + 2, diff, 6);
		/* ---- */

		g.setColor(0xdddddd);
		// The weapon panel frame is 92 by 18 pixels with the same bevel.
		g.drawLine(boardX + 1, barY, boardX + 1, barY);
		g.drawLine(boardX, barY + 1, boardX, barY + 1);
		g.setColor(0xbbbbbb);
		g.drawLine(boardX + 2, barY, boardX + 92 - 2, barY);
		g.drawLine(boardX, barY + 2, boardX, barY + 18 - 2);
		g.setColor(0x506070);
		g.drawLine(boardX + 1, barY + 18 - 1, boardX + 92 - 2, barY + 18 - 1);
		g.drawLine(boardX + 92 - 1, barY + 1, boardX + 92 - 1, barY + 18 - 2);

		Game.hudText.frame = heldWeapon + 1;
		Game.hudText.setX(boardInnerX);
		// The icon is centred vertically in the 18-pixel panel.
		final int textY = barY + ((18 - Game.hudText.getHeight()) >> 1);
		Game.hudText.setY(textY);
		Game.hudText.paint(g);

		int locX = boardInnerX + Game.hudText.getFrameWidth();
		// With heldWeapon 0, frame 0 is drawn where the three-digit count would go.
		if (heldWeapon == 0) {
			Game.hudText.frame = 0;
			Game.hudText.setX(locX);
			Game.hudText.setY(textY);
			Game.hudText.paint(g);
		} else {
			// Ammo shows as three digits.
			chars = toDigits(weaponAmmo, 3);
			Game.drawText(g, chars, locX + 3, 4);
		}
		
		locX += Game.getSpacing(3) + 1;
		g.drawImage(Game.coinIcon, locX, 2, Graphics.TOP | Graphics.LEFT);
		locX += Game.coinIcon.getWidth();
		// Grenades show as two digits after the icon.
		chars = toDigits(grenadeCount, 2);
		Game.drawText(g, chars, locX + 3, 4);

		// The score shows as six digits at the top left.
		chars = toDigits(score, 6);
		Game.drawText(g, chars, 1, -2);
		
		// Prisoner markers and lives appear only when buttonStates[1] is 0 and outside states 5
		// and 9.
		if (Game.buttonStates[1] == 0)
		{
			if (gameState != 5 && gameState != 9)
			{
				MenuScreen.leftSoftKeyText = 0;
				MenuScreen.drawSoftKey(g, true);

				int ammoX = 2;
				final int ammoY = Game.getBottomY() - 5;

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				for (int i = 0; i < prisonerCount; ++i)
				{
					// Freed prisoners show green, the others white, as 3-pixel squares 5 pixels
					// apart.
					g.setColor(i < prisonersFreed ? 0x00ff00 : 0xffffff);
					g.fillRect(ammoX, ammoY - 0, 3, 3);
					ammoX += 5;
				}

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				String coinsStr = Integer.toString(Game.livesLeft);
				int coinsX = GameCanvas.screenWidth - Game.textWidth(coinsStr) - 2;
				int coinsY = Game.getBottomY() - Game.fontHeight - 0;
				Game.drawText(g, coinsStr, coinsX, coinsY);
				
				// Frame 7 of the HUD sprite is drawn just left of the lives number.
				coinsX -= Game.hudText.getWidth() + 1;
				Game.hudText.frame = 7;
				Game.hudText.setY(coinsY);
				Game.hudText.setX(coinsX);
				Game.hudText.paint(g);
			}
		}

		g.translate(trX, trY);
	}

	/**
	 * Moves each active pickup and gives it to the player on contact. A pickup whose grounded flag
	 * is clear rises 8 pixels a tick until it passes riseLimit; after that it falls 8 pixels a
	 * tick until ground under either edge or groundY stops it. Once it has stopped rising it can
	 * be collected.
	 */
	private static final void updatePickups()
	{
		int i = 4;
		while (i != 0)
		{
			// Slots are visited from 3 down to 0, so pickupPool must hold four non-null sprites.
			final Sprite spr = pickupPool[--i];
			if (!spr.active)
				continue;

			// update runs the pickup's animation before its motion.
			spr.update();
			if (spr.grounded) {
				if (!spr.landed) {
					// Ground is tested one pixel below both edges, half the width from the centre.
					if (!isSolidTile(spr.getX() - (spr.getWidth() >> 1), spr.getY() + 1) &&
							!isSolidTile(spr.getX() + (spr.getWidth() >> 1), spr.getY() + 1)) {
						if (spr.y >= groundY) {
							spr.landed = true;
							spr.y = groundY;
						}
					} else {
						spr.landed = true;
					}
				}
				if (!spr.landed)
					spr.y += 8;
			} else {
				spr.fallTimer += 8;
				spr.y -= 8;
				spr.landed = false;
				if (spr.getY() < spr.riseLimit)
					spr.grounded = true;
			}

			final boolean col = findOverlappingPart(spr, player) != -1;
			// playerState 7 blocks collection, and animation 31 marks an item already taken so it
			// pays out once.
			if (col && (spr.landed || spr.grounded) && playerState != 7
					&& spr.animId != 31 && spr.animId != -1) {
				spr.setAnimation(31, GameConfig.itemFrames[spr.kind],
						GameConfig.itemFrames[spr.kind].length, false);

				// Kinds 0 to 4 are weapons whose ammo adds up or is replaced, kind 5 grenades,
				// kind 6 an ammo refill, kind 27 the item counted in the results, and any other
				// kind plain points.
				switch (spr.kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					// The same kind as the one held adds pickupAmounts, capped at pickupLimits, while
					// a different kind replaces the count. heldWeapon stores kind + 1, so 0
					// means none is held.
					if (heldWeapon == spr.kind + 1) {
						weaponAmmo += GameConfig.pickupAmounts[spr.kind];
						if (weaponAmmo > GameConfig.pickupLimits[spr.kind])
							weaponAmmo = GameConfig.pickupLimits[spr.kind];
					} else {
						weaponAmmo = GameConfig.pickupAmounts[spr.kind];
					}
					heldWeapon = spr.kind + 1;
					Sound.playSound(5);
					break;
				case 5:
					grenadeCount += GameConfig.pickupAmounts[5];
					if (grenadeCount > GameConfig.pickupLimits[5])
						grenadeCount = GameConfig.pickupLimits[5];
					Sound.playSound(5);
					break;
				case 6:
					// Kind 6 refills the held weapon by its usual amount; with no weapon it only
					// plays the sound.
					if (heldWeapon > 0) {
						weaponAmmo += GameConfig.pickupAmounts[heldWeapon - 1];
						if (weaponAmmo > GameConfig.pickupLimits[heldWeapon - 1])
							weaponAmmo = GameConfig.pickupLimits[heldWeapon - 1];
					}
					Sound.playSound(5);
					break;
				case 27:
					++bossItems;
					Sound.playSound(3);
					break;
				default:
					score += GameConfig.pointValues[spr.kind];
					Sound.playSound(3);
					break;
				}
			}
			// A taken item ends once animation 31 has played through.
			if (spr.animId == -1)
				spr.active = false;
			
			// Items scrolled off the left edge are ended too.
			if (spr.active && spr.getX() < -spr.getWidth())
				spr.active = false;
		}
	}


	private static final void drawPickups(Graphics g) {
		int i = 4;
		while (i != 0) {
			final Sprite spr = pickupPool[--i];
			if (spr.active) {
				spr.paint(g);
			}
		}
	}

	/**
	 * Tests a 16-pixel step left or right. canStep checks walls and blocks, then the player's box
	 * at the stepped x is checked against each active kind 6 actor. The player's x is restored
	 * before every return, so only the answer changes.
	 */
	private static boolean tryScroll(final boolean left)
	{
		boolean validPos = canStep(player, left);
		if (validPos) {
			int oldX = player.getX();
			if (!left)
				player.setX(oldX + 16);
			else
				player.setX(oldX - 16);

			int ourLeft, ourRight, ourTop, ourBottom;
			int pi, pj;

			// The player's box is the union of the boxes of all its parts in the current frame.
			pi = 0;
			ourLeft = 9999;
			ourRight = 0;
			ourTop = 9999;
			ourBottom = 0;
			while (pi < player.frames.length) {
				pj = player.frameLeft(pi, player.frame);
				if (pj < ourLeft)
					ourLeft = pj;
				pj = player.frameRight(pi, player.frame);
				if (pj > ourRight)
					ourRight = pj;
				pj = player.frameTop(pi, player.frame);
				if (pj < ourTop)
					ourTop = pj;
				pj = player.frameBottom(pi, player.frame);
				if (pj > ourBottom)
					ourBottom = pj;

				++pi;
			}

			int otherLeft, otherRight, otherTop, otherBottom;

			pi = 25;
			while (pi != 0) {
				final Sprite spr2 = sprites[--pi];
				if (spr2 != null && spr2.active)
				{
					// Only kind 6 actors block the player's step.
					if (spr2.kind == 6) {
						pj = 0;
						otherLeft = 9999;
						otherRight = 0;
						otherTop = 9999;
						otherBottom = 0;
						while (pj < spr2.frames.length) {
							int k = spr2.frameLeft(pj, spr2.frame);
							if (k < otherLeft)
								otherLeft = k;
							k = spr2.frameRight(pj, spr2.frame);
							if (k > otherRight)
								otherRight = k;
							k = spr2.frameTop(pj, spr2.frame);
							if (k < otherTop)
								otherTop = k;
							k = spr2.frameBottom(pj, spr2.frame);
							if (k > otherBottom)
								otherBottom = k;

							++pj;
						}

						validPos = !(ourLeft <= otherRight && ourRight >= otherLeft
								&& ourTop <= otherBottom && ourBottom >= otherTop);

						// an overlap that already existed before the step does not block it
						if (!validPos)
						{
							validPos = (ourLeft - (player.getX() - oldX) <= otherRight
									&& ourRight - (player.getX() - oldX) >= otherLeft
									&& ourTop <= otherBottom && ourBottom >= otherTop
									) ? true : false;
						}
						else
							validPos = true;

						if (!validPos) {
							player.setX(oldX);
							return false;
						}
					}
				}
			}

			// The position is restored so that callers move the player themselves.
			player.setX(oldX);
		}

		return validPos;
	}

	//true if movement is valid
	private static final boolean canStep(final Sprite spriteA, boolean success)
	{
		int y = spriteA.getY() - 16;
		int y2 = spriteA.getY() - 1;
		int tile;
		// The boolean argument first gives the direction, true for left, and is then reused for
		// the result. The test points lie 16 pixels ahead, one at the feet minus 1 and one 16
		// pixels higher; tile bit 0x1000 marks a wall.
		int x = spriteA.getX();
		if (!success)
			x += 16;
		else
			x -= 16;

		tile = getTileAt(x, y);
		int quad2 = getTileAt(x, y2);

		if (((tile
				& 0x1000) != 0) || (quad2 & 0x1000) != 0)
			success = false;
		else
		{
			success = true;
			// Blocks with flag bit 1 also stop the step when the lower test point lies in their
			// band.
			for (int i = 0; i < blockCount; ++i)
			{
				final Sprite spriteB = blocks[i];
				if (!spriteB.active)
					continue;

				// Only blocks with flag bit 1 block a step, and their vertical band reaches 16 px
				// above their top.
				if ((blockFlags[i] & 1) == 0)
					continue;
				if (x >= spriteB.getX() && x < spriteB.getX() + spriteB.getWidth()
						&& y2 >= spriteB.getY() - 16 && y2 <= spriteB.getY() + spriteB.getHeight()) {
					success = false;
					break;
				}
			}
		}

		return success;
	}

	/**
	 * Called by updatePlayer2 while the jump rises; false ends the rise early.
	 */
	private static final boolean isFloorClear() {
		// Tile bit 0x2000 a quarter of the player's height above the feet blocks. After that,
		// blocks with flag bit 2 block at 8 px above the feet.
		boolean b = ((getTileAt(player.getX(),
				player.getY() - player.getHeight() / 4) & 0x2000) == 0);
		if (!b)
			return false;

		// Test point for blocks, 8 pixels above the feet.
		final int floorY = player.getY() - 8;
		final int floorX = player.getX();
		for (int i = 0; i < blockCount; ++i)
		{
			final Sprite enemy = blocks[i];
			if (!enemy.active)
				continue;
			if ((blockFlags[i] & 2) == 0)
				continue;
			if (floorX >= enemy.getX() && floorX < enemy.getX() + enemy.getWidth() &&
					floorY >= enemy.getY() && floorY < (enemy.getY() + enemy.getHeight()))
				return false;
		}

		return true;
	}

	/**
	 * Used when a crouching player tries to stand, jump or shoot upward.
	 */
	private static final boolean isHeadroomClear()
	{
		// Tiles are tested only while crouching is set. It clears only when both points, 8 px
		// either side and 16 px up, are free of bits 0x1000 and 0x2000.
		if (!player.crouching)
			return true;
		// Test points 16 pixels up and 8 pixels either side of x.
		final int y = player.getY() - 16;
		final int x = player.getX() - 8;
		final int x2 = x + 16;
		final int quad = getTileAt(x, y);
		final int quad2 = getTileAt(x2, y);
		if (((quad
				& 0x2000) != 0) || (quad & 0x1000) != 0)
		{
			player.crouching = true;
			return false;
		}
		if (((quad2
				& 0x2000) != 0) || (quad2 & 0x1000) != 0)
		{
			player.crouching = true;
			return false;
		}
		player.crouching = false;
		return true;
	}

	/**
	 * Compares each part box of spriteA with each part box of spriteB in their current frames and
	 * returns the index of the first B part that overlaps, or -1. Touching edges count as overlap,
	 * and a sprite without a frames array counts as one part.
	 */
	private static final int findOverlappingPart(final Sprite spriteA, final Sprite spriteB)
	{
		final int aFrame;
		final int bFrame;

		int a;
		if (spriteA.frames == null)
			a = 1;
		else
			a = spriteA.frames.length;
		int b;
		if (spriteB.frames == null)
			b = 1;
		else
			b = spriteB.frames.length;

		aFrame = spriteA.frame;
		bFrame = spriteB.frame;

		int aLeft, aRight, aTop, aBottom;
		int bLeft, bRight, bTop, bBottom;

		for (int i = 0; i < a; ++i)
		{
			aLeft = spriteA.frameLeft(i, aFrame);
			aRight = spriteA.frameRight(i, aFrame);
			aTop = spriteA.frameTop(i, aFrame);
			aBottom = spriteA.frameBottom(i, aFrame);

			for (int j = b - 1; j >= 0; --j)
			{
				bLeft = spriteB.frameLeft(j, bFrame);
				bRight = spriteB.frameRight(j, bFrame);
				bTop = spriteB.frameTop(j, bFrame);
				bBottom = spriteB.frameBottom(j, bFrame);

				if (aLeft <= bRight
						&& aRight >= bLeft
						&& aTop <= bBottom
						&& aBottom >= bTop) {
					return j;
				}
			}
		}

		return -1;
	}

	/**
	 * Same test as findOverlappingPart. interactWithSprite passes the shot first, so the result is
	 * the index of the target's part that was hit.
	 */
	private static final int findOverlap(final Sprite a, final Sprite b)
	{
		return findOverlappingPart(a, b);
	}

	/**
	 * 
	 * @param spr
	 * @param type
	 * @return the index of the interacting token, -1 if none found
	 */
	private static final int interactWithSprite(final Sprite spr, final int type)
	{
		// Shots are tested from slot 9 down and the first valid hit wins, so one call handles at
		// most one hit.
		int i = 10;
		while (i != 0)
		{
			final Sprite other = shotPool[--i];
			if (other != spr && other.active && other.interactable)
			{
				int col = findOverlap(other, spr);
				if (col == -1) {
					continue;
				}
				other.hitIndex = col;
				// Type 0 means the target is the player, and only enemy shots (layer 1) count;
				// types 1 and 3 mean targets of the player's shots (layer 0).
				if (!((type == 0 && other.layer == 1)
						|| (type == 1 && other.layer == 0)
						|| (type == 3 && other.layer == 0)
						)) {
					continue;
				}
				// Lasting kinds 3, 4, 5, 8, 18 and 23 stay able to hit again; other kinds are
				// spent, except against blocks (type 3).
				switch (other.kind) {
				case 3:
				case 4:
				case 5:
				case 8:
				case 18:
				case 23:
					break;
				default:
					if (type != 3) {
						other.interactable = false;
					}
					break;
				}
				// A grenade (kind 8) is spent on any hit; kinds 4 and 8 also set powerState on a
				// kind 0 target.
				switch (other.kind) {
				case 4:
					if (spr.kind == 0) {
						spr.powerState = 1;
					}
					break;
				case 8:
					other.interactable = false;
					if (spr.kind == 0) {
						spr.powerState = 1;
					}
					break;
				}
				// Small shots leave an impact, explosive kinds leave an explosion at the shot's
				// position.
				if (other.kind == 0 || other.kind == 1
						|| other.kind == 10) {
					emitParticle(6, other.getX(),
							other.getY(), true);
				}
				switch (other.kind) {
				case 2:
				case 8:
				case 11:
				case 13:
				case 14:
				case 15:
				case 20:
				case 22:
				case 25:
					emitParticle(0, other.getX(),
							other.getY(), true);
					break;
				case 9:
					emitParticle(0, other.getX(),
							other.getY(), true);
					break;
				}
				// The slot is returned so callers can read the shot's kind for damage.
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Deals 4 damage to each free-standing kind 0 actor whose centre lies within 32 pixels on both
	 * axes of the explosion's centre. Only actors whose cooldownUntil is still -1 are affected,
	 * and each hit one gets cooldownUntil set to four frames ahead.
	 */
	private static final void wakeNearbyEnemies(final int collectorIndex)
	{
		final Sprite collector = particlePool[collectorIndex];
		for (int i = 0; i < 25; ++i)
		{
			final Sprite enemy = sprites[i];
			if (enemy == null || !enemy.active || enemy.attached || enemy.kind != 0)
				continue;
			if (enemy.cooldownUntil != -1)
				continue;
			final int dx = Math.abs((enemy.getX() + enemy.getWidth() / 2) - (collector.getX() + collector.getFrameWidth() / 2));
			final int dy = Math.abs((enemy.getY() + enemy.getHeight() / 2) - (collector.getY() + collector.getFrameHeight() / 2));
			if (dx < 32 && dy < 32) {
				enemy.cooldownUntil = Game.frameCount + 4;
                damageSprite(i, 4);
			}
		}
	}

	/**
	 * First releases actors that fell too far behind the camera, 48 pixels plus their width, or
	 * just their width when bottomAligned. Then it applies gravity to actors with grounded set,
	 * drops most kinds after 80 idle ticks, and runs each kind's update. Kinds 23, 25 and 26 are
	 * exempt from both removals, and attached parts are skipped because their owner handles them.
	 */
	private static final void updateAllSprites()
	{
		try {
			int i = 25;
			while (i != 0) {
				final Sprite spriteA = sprites[--i];
				if (spriteA != null && spriteA.active && !spriteA.attached) {
					if (spriteA.kind != 26 && spriteA.kind != 25 && spriteA.kind != 23) {
						int offsetY = 48;
						if (spriteA.bottomAligned)
							offsetY = 0;
						if (spriteA.x < Game.scrollX - (offsetY + spriteA.getFrameWidth()))
							releaseActor(i);
					}
				}
			}

			// The second pass runs in ascending slot order, so parts spawned into lower slots than
			// their owner update first.
			for (i = 0; i < 25; ++i)
			{
				final Sprite spriteA = sprites[i];
				if (spriteA == null || !spriteA.active || spriteA.attached)
					continue;
				// Actors with grounded set sink by fallSpeed each tick until getGroundOffset finds
				// ground, then stand on it.
				if (spriteA.grounded) {
					int arg = getGroundOffset(spriteA);
					// Kind 5 at or past the left screen edge counts as standing.
					if ((spriteA.kind == 5) && spriteA.getX() <= 0)
						arg = 0;
					if (arg != -1) {
						spriteA.setY(spriteA.getY() - Math.abs(arg));
						spriteA.landed = true;
					} else {
						spriteA.setY(spriteA.getY() + Game.fallSpeed);
						spriteA.landed = false;
					}

					// groundY is the floor for actors as well.
					if (spriteA.y >= groundY) {
						spriteA.y = groundY;
						spriteA.landed = true;
					}
				}

				if (spriteA.kind != 26 && spriteA.kind != 25 &&
						spriteA.kind != 23) {
					// The kind updaters reset idleTicks while the actor is busy or on screen; past
					// 80 ticks without that the actor is released.
					++spriteA.idleTicks;
					if (spriteA.idleTicks > 80) {
						releaseActor(i);
						continue;
					}
				}

				// Kinds without an updater just keep their idle counter at 0.
				switch (spriteA.kind) {
				case 0:
					updateSoldier(i);
					break;
				case 5:
					updateEnemy(i);
					break;
				case 6:
					updateFlyer(i);
					break;
				case 7:
					updateFlyer(i);
					break;
				case 10:
					updatePillbox(i);
					break;
				case 14:
					updateSprite(i);
					break;
				case 15:
					updateEnemy(i);
					break;
				case 16:
					updateUfo(i);
					break;
				case 17:
					updatePrisoner(i);
					break;
				case 25:
					updateEnemy2(i);
					break;
				case 26:
					updateEnemy2(i);
					break;
				case 23:
					updateEnemy2(i);
					break;
				default:
					spriteA.idleTicks = 0;
					break;
				}
			}
		} catch (Throwable ex) {

		}
	}

	/**
	 * True when the horizontal centre of the actor lies strictly inside the screen.
	 */
	private static final boolean isOnScreen(final int spriteIndex)
	{
		final Sprite spr = sprites[spriteIndex];
		final int centerX = spr.getX() + spr.getWidth() / 2;
		return centerX > 0 && centerX < GameCanvas.screenWidth;
	}
	/**
	 * Maximum health for the stage, from GameConfig.stageHealthMax.
	 */
	private static int playerHealthMax;
	/**
	 * A third of the maximum; at or below it the empty part of the health bar blinks red.
	 */
	private static int lowHealth;
	/**
	 * Number of frames, counted from frame 20, during which drawHud shows the alert icon.
	 */
	private static int alertDuration;
	/**
	 * Only compared with 7 by updatePickups, where 7 blocks collecting.
	 */
	public static int mode;
	public static int playerState = 0;

	/**
	 * Digits buffer reused by drawHud for each number it prints.
	 */
	private static char[] chars;
    /**
     * Start y of the player, set by loadLevel from the map's kinds.
     */
    private static int playerStartY;
    /**
     * Map height in pixels, mapRows * 16; groundY and maxScrollY derive from it.
     */
    private static int floorY;
    private static byte[] layerData;
    public static int cameraReset;
    public static int hitCount;
    private static int targetDrop;
    private static int spawnCounter;
    private static int animTicks;


    // Takes a free slot from the sprite pool and sets it up as the given actor kind; returns the slot or -1.
    private static int spawnActor(int spawnIndex, int kind, int x, int y) {
        // Free slot is searched from slot 24 down.
        int slot = -1;

        for (int i = 25; i != 0; ) {
            if (!sprites[--i].active) {
                slot = i;
                break;
            }
        }
        // A compound actor takes its parts' slots as well (see case 23); without room for all of
        // them nothing spawns.
        if ((kind == 23 || kind == 25) && freeSlots() < 3 || kind == 26 && freeSlots() < 5) {
            slot = -1;
        }

        // Kinds without a case return -1 without counting an actor.
        if (slot != -1) {
            Sprite actor;
            (actor = sprites[slot]).reset();
            switch (kind) {
                case 0:
                    // Kinds 0 to 3, 12 and 13 all become kind 0 actors that differ only in their
                    // setup arguments; updateSoldier runs them all.
                    actor.setup(8, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 3, 4);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 1:
                    actor.setup(13, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 3, 16);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 2:
                    actor.setup(8, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 3, 10);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 3:
                    actor.setup(8, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 3, 9);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 5:
                    actor.setup(11, 1, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    kind = 5;
                    actor.spawned = true;
                    // These kinds get a two-part frames array, part 0 and part 1, which their
                    // updaters turn and animate.
                    actor.frameCount = 5;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.targetIndex = -1;
                    actor.grounded = false;
                    actor.setFrame(3);
                    // The entry's item becomes the actor's drop in defeatActor.
                    actor.dropItem = entryItems[spawnIndex];
                    break;
                case 6:
                    actor.setup(4, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 4);
                    kind = 6;
                    actor.spawned = true;
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.dropItem = entryItems[spawnIndex];
                    break;
                case 7:
                    actor.setup(5, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 4);
                    kind = 7;
                    actor.spawned = true;
                    actor.frameCount = 6;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 5;
                    actor.dropItem = entryItems[spawnIndex];
                    actor.setSequence(0, GameConfig.kind7Frames, GameConfig.kind7Frames.length, true);
                    break;
                case 10:
                    actor.setup(12, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    kind = 10;
                    actor.spawned = true;
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.targetIndex = -1;
                    actor.dropItem = entryItems[spawnIndex];
                    break;
                case 12:
                    actor.setup(8, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 3, 32);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 13:
                    actor.setup(8, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 3, 2);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 14:
                    actor.setup(23, 1, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    kind = 14;
                    actor.spawned = true;
                    break;
                case 15:
                    actor.setup(9, 1, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    kind = 15;
                    actor.spawned = true;
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.targetIndex = -1;
                    actor.grounded = false;
                    actor.setFrame(3);
                    actor.dropItem = entryItems[spawnIndex];
                    break;
                case 16:
                    actor.setup(27, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    actor.setFrame(1);
                    actor.setSequence(0, GameConfig.kind16Frames, GameConfig.kind16Frames.length, true);
                    // Kind 16 is also spawned as a part with index -1, so the entry item is read
                    // only for a real entry.
                    if (spawnIndex > -1) {
                        actor.dropItem = entryItems[spawnIndex];
                    }
                    break;
                case 17:
                    actor.setup(10, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    actor.setSequence(0, StageData.kind17Frames, StageData.kind17Frames.length, true);
                    actor.dropItem = entryItems[spawnIndex];
                    actor.spawned = true;
                    actor.facingLeft = true;
                    break;
                case 18:
                    // Kinds 18 to 22 are parts of compound actors; they get no health and no
                    // first-update frame.
                    actor.setup(25, 0, 0, 0, 8, 0);
                    break;
                case 19:
                    actor.setup(36, 0, 0, 0, 15, 0);
                    break;
                case 20:
                    actor.setup(36, 0, 0, 0, 16, 0);
                    break;
                case 21:
                    actor.setup(36, 0, 0, 0, 18, 0);
                    break;
                case 22:
                    actor.setup(25, 0, 0, 0, 11, 0);
                    break;
                case 23: {
                    actor.setup(28, 0, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    actor.setFrame(0);
                    actor.setSequence(0, GameConfig.kind23Frames, GameConfig.kind23Frames.length, true);
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.dropItem = entryItems[spawnIndex];
                    // Kind 23 owns two parts: a kind 24 part placed 2 and 52 pixels from its
                    // origin and a kind 16 part at the origin whose drop is a randomInt(10) roll.
                    // Being attached, both are skipped by the pool loops.
                    actor.children = actor.parts = new Sprite[2];
                    actor.childOffsets = new byte[]{0, 1, -1};
                    int firstChild = spawnActor(-1, 24, 0, 0);
                    actor.children[0] = sprites[firstChild];
                    actor.children[0].attached = true;
                    actor.children[0].x = 2;
                    actor.children[0].y = 52;
                    int secondChild = spawnActor(-1, 16, 0, 0);
                    actor.children[1] = sprites[secondChild];
                    actor.children[1].attached = true;
                    actor.children[1].dropItem = randomInt(10);
                    actor.children[1].x = 0;
                    actor.children[1].y = 0;
                    break;
                }
                case 24:
                    actor.setup(29, 0, Game.frameCount + 1, 0, 0, 0);
                    actor.setSequence(0, GameConfig.bayDoorFrames[0], GameConfig.bayDoorFrames[0].length, false);
                    break;
                case 25: {
                    actor.setup(25, 10, Game.frameCount + 20, GameConfig.actorHealth[kind], 0, 0);
                    actor.setFrame(0);
                    actor.targetPos[0] = player.x - 50;
                    actor.frameCount = 1;
                    actor.frames = new byte[3];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.frames[2] = 2;
                    // Kind 25 always starts at y 208, and baseY remembers it for the 16-pixel
                    // limits of states 24 and 25.
                    y = 208;
                    baseY = y;
                    actor.dropItem = entryItems[spawnIndex];
                    actor.children = actor.parts = new Sprite[3];
                    actor.childOffsets = new byte[]{-1, 1, 0};
                    int firstChild = spawnActor(-1, 18, 0, 0);
                    actor.children[0] = sprites[firstChild];
                    actor.children[0].attached = true;
                    int secondChild = spawnActor(-1, 22, 0, 0);
                    actor.children[1] = sprites[secondChild];
                    actor.children[1].attached = true;
                    actor.children[1].x = 0;
                    actor.children[1].y = 0;
                    actor.children[1].visible = false;
                    break;
                }
                case 26: {
                    actor.setup(36, 30, Game.frameCount + 1, GameConfig.actorHealth[kind], 0, 0);
                    actor.setFrame(0);
                    actor.frameCount = 1;
                    actor.frames = new byte[6];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.frames[2] = 2;
                    actor.frames[3] = 3;
                    actor.frames[4] = 8;
                    actor.frames[5] = 15;
                    actor.dropItem = entryItems[spawnIndex];
                    actor.step = 0;
                    actor.children = actor.parts = new Sprite[5];
                    actor.childOffsets = new byte[]{2, 3, -1, 0, 1};
                    // Kind 26's parts: slot 0 a hidden kind 1 soldier that aims, slot 1 kind 19,
                    // slot 3 kind 20 and slot 2 kind 21, the last two hidden.
                    int firstChild = spawnActor(-1, 1, 0, 0);
                    actor.children[0] = sprites[firstChild];
                    actor.children[0].attached = true;
                    actor.children[0].visible = false;
                    actor.children[0].setSequence(15, StageData.bazookaAimFrames, -3, false);
                    int secondChild = spawnActor(-1, 19, 0, 0);
                    actor.children[1] = sprites[secondChild];
                    actor.children[1].attached = true;
                    actor.children[1].x = 0;
                    actor.children[1].y = 0;
                    int thirdChild = spawnActor(-1, 20, 0, 0);
                    actor.children[3] = sprites[thirdChild];
                    actor.children[3].attached = true;
                    actor.children[3].x = 0;
                    actor.children[3].y = 0;
                    actor.children[3].visible = false;
                    int fourthChild = spawnActor(-1, 21, 0, 0);
                    actor.children[2] = sprites[fourthChild];
                    actor.children[2].attached = true;
                    actor.children[2].x = 0;
                    actor.children[2].y = 0;
                    actor.children[2].visible = false;
                    break;
                }
                default:
                    return -1;
            }

            // Every spawn, parts included, adds one to activeActorCount, so kind 23 and 25 add 3
            // and kind 26 adds 5 in all.
            Game.flags[5] = false;
            ++activeActorCount;
            // x and y are stored as given, in world pixels; spawnFromMap moves the actor to a
            // screen edge afterwards.
            actor.kind = kind;
            actor.x = x;
            actor.y = y;
        }

        return slot;
    }

    /** The sprite pool's free slots. */
    private static int freeSlots() {
        int free = 0;
        for (int i = 25; i != 0; ) {
            if (!sprites[--i].active) {
                ++free;
            }
        }
        return free;
    }

    /**
     * Frees the slot and lowers activeActorCount. A kind 0 actor linked to an active block clears
     * that block's link first.
     */
    private static final void releaseActor(int index) {
        Sprite actor;
        Sprite block;
        if ((actor = sprites[index]).kind == 0 && actor.links[0] != -1 && (block = blocks[actor.links[0]]).active) {
            block.links[0] = -1;
        }

        --activeActorCount;
        actor.active = false;
    }

    /**
     * Draws every free-standing actor from slot 24 down; attached parts are not drawn by this
     * loop.
     */
    private static final void drawActors(Graphics graphics) {
        for (int i = 25; i != 0; ) {
            Sprite actor;
            if ((actor = sprites[--i]).active && !actor.attached) {
                actor.x = actor.x;
                actor.y = actor.y;
                actor.draw(graphics);
            }
        }
    }

    /**
     * Restores the player after a spent life: alive, visible, facing right, full health, no
     * weapon, the starting grenades, and 30 frames of blinking invulnerability in phase 0. The
     * freed-prisoner count restarts, while the score and position are kept.
     */
    private static final void respawnPlayer() {
        deathTicks = -1;
        hitCount = 0;
        grenadeCount = GameConfig.pickupAmounts[5];
        heldWeapon = 0;
        gameState = 0;
        isInvulnerable = true;
        player.visible = true;
        player.facingLeft = false;
        playerHealth = playerHealthMax;
        prisonersFreed = 0;
        if (phase == 0) {
            invulnerableUntil = Game.frameCount + 30;
        }
    }

    /**
     * A 208-pixel view gives 13 + 2 = 15 rows.
     */
    public static final void computeViewSize() {
        visibleColumns = GameCanvas.screenWidth / 16 + 2;
        visibleRows = (GameCanvas.screenHeight - topMargin() - bottomMargin()) / 16 + 2;
    }

    /**
     * A 208-pixel view gives a camera minimum of 52.
     */
    public static final void computeCameraMinY() {
        int viewHeight = GameCanvas.screenHeight - bottomMargin() - topMargin();
        if (phase == 0) {
            cameraMinY = viewHeight / 4 + topMargin();
        }
    }

    /**
     * Map height 240 on a 208-pixel screen gives 32.
     */
    public static final void computeMaxScrollY() {
        maxScrollY = floorY - (GameCanvas.screenHeight - bottomMargin());
    }

    /**
     * Puts the loaded level back into its starting state: camera at the bottom left, player at
     * playerLeftBound and playerStartY, counters cleared, every pool emptied, blocks revived and
     * the first entries spawned. The pools and blocks must already exist, so loadStep 15 has to
     * run before the first call.
     */
    public static final void resetLevel() {
        bossIntro = false;
        playerPose = 0;
        actionMode = 0;
        poseFrame = 0;
        poseLength = 0;
        actionFrame = 0;
        actionLength = 0;
        cameraReset = 0;
        fidgeting = false;
        idleToggleTime = Game.currentTime;
        activeActorCount = 0;
        nextEntry = 0;
        selectedIndex = -1;
        groupSpawned = false;
        // floorY must be set before computeMaxScrollY and groundY, which both derive from it;
        // Game.scrollY then copies the freshly computed maxScrollY.
        floorY = mapRows * 16;
        // Game.minScrollX 0 lets the camera go back to the map's left edge until a group raises
        // it.
        computeMaxScrollY();
        Game.minScrollX = 0;
        // groundY is one tile above the map bottom.
        groundY = floorY - 16;
        computeCameraMinY();
        scrollX = 0;
        scrollY = 0;
        Game.scrollX = 0;
        // The camera starts at the bottom of the map.
        Game.scrollY = maxScrollY;
        computeViewSize();
        player.grounded = true;
        invulnerableUntil = -1;
        isInvulnerable = false;
        player.facingLeft = false;
        player.flipped = false;
        spawnCounter = 6;
        targetDrop = -1;
        player.visible = true;
        player.speedX = 0;
        player.animId = -1;
        // At scroll 0 the world x equals the screen x.
        player.x = playerLeftBound;
        player.y = playerStartY;
        lastShotFrame = 0;
        gameState = 0;
        Game.stageState = 2;
        // Counted from the map entries on every reset, so the target always matches the loaded level.
        prisonerCount = countPrisoners();
        prisonersFreed = 0;
        totalScore = 0;
        score = Game.score;
        lastKey = -1;
        bonusIndex = -1;
        // Game.frameCount is zeroed before initStage and spawnFromMap because spawned actors time
        // their first update as frameCount + 1.
        Game.frameCount = 0;
        // Game.initStage runs after the frame counter is zeroed.
        Game.initStage();
        animTicks = -1;
        Game.flags[1] = false;
        deathTicks = -1;
        scrollLockX = -1;

        // All pools are emptied, so nothing from the last attempt remains active.
        for (int i = 0; i < 10; ++i) {
            shotPool[i].active = false;
        }

        for (int i = 0; i < 20; ++i) {
            particlePool[i].active = false;
        }

        for (int i = 0; i < 25; ++i) {
            sprites[i].active = false;
            sprites[i].parent = -1;
        }

        for (int i = 0; i < 4; ++i) {
            pickupPool[i].active = false;
        }

        for (int i = 0; i < entryCount; ++i) {
            entrySpawned[i] = false;
        }

        // Blocks revive at their map positions, tile coordinates times 16, with their links
        // cleared.
        if (blockCount != 0) {
            for (int i = 0; i < blockCount; ++i) {
                blocks[i].active = true;
                blocks[i].lockIndex = -1;
                blocks[i].radius = 15;
                blocks[i].visible = true;
                blocks[i].x = (blockColumns[i] & 255) * 16;
                blocks[i].y = blockRows[i] * 16;
                blocks[i].links[0] = -1;
            }
        }

        // Entries already in view spawn at once, before the first tick.
        spawnFromMap();
    }

    /**
     * Sets health from the stage's stageHealthMax, a third of it as the low-health mark, so 150
     * gives 50, and resets the weapon, hit counter and grenades.
     */
    public static final void loadStageParams() {
        playerHealthMax = GameConfig.stageHealthMax[levelIndex];
        lowHealth = playerHealthMax / 3;
        playerHealth = playerHealthMax;
        heldWeapon = 0;
        hitCount = 0;
        grenadeCount = GameConfig.pickupAmounts[5];
    }

    public static final void startStage() {
        // Stage parameters must load before resetLevel; bossItems is reset only here, so a plain
        // resetLevel keeps the current bossItems.
        loadStageParams();
        score = Game.score;
        bossItems = 0;
        resetLevel();
    }

    /**
     * Moves an actor by distance pixels when canStep allows the 16-pixel look-ahead. With
     * checkGround it also needs ground at the new x, so walkers stop at edges; the facing changes
     * only when the move happens.
     */
    private static boolean moveActor(int index, boolean left, boolean checkGround, int distance) {
        Sprite actor;
        boolean canMove = canStep(actor = sprites[index], left);
        int delta = distance * (left ? -1 : 1);
        if (canMove && checkGround && !isSolidTile(actor.getX() + delta, actor.getY())) {
            canMove = false;
        }

        if (canMove) {
            actor.facingLeft = left;
            actor.x += delta;
            return true;
        }
        return false;
    }

    /**
     * Counts the map entries of kind 17.
     */
    private static int countPrisoners() {
        int count = 0;

        for (int i = 0; i < entryKinds.length; ) {
            if (entryKinds[i++] == 17) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Kind 17: state 0 waits to be freed and defeatActor moves it to 1; state 1 plays the freed
     * animation and moves to 2; state 2 waits for the player's touch, then drops its item and goes
     * to 3; state 3 walks left 4 pixels a tick along the ground.
     */
    private static void updatePrisoner(int index) {
        Sprite actor;
        (actor = sprites[index]).update();
        actor.moveX = 0;
        if (actor.state != 0) {
            if (actor.state == 1) {
                if (actor.animId == -1) {
                    actor.setSequence(2, StageData.prisonerWaitFrames, StageData.prisonerWaitFrames.length, true);
                    actor.state = 2;
                }
            } else if (actor.state == 2) {
                if (findOverlappingPart(actor, player) != -1) {
                    spawnPickup(actor.dropItem, 0, actor.getX(), actor.getY());
                    actor.setSequence(3, StageData.prisonerLeaveFrames, StageData.prisonerLeaveFrames.length, true);
                    actor.state = 3;
                    return;
                }
            } else {
                int groundOffset;
                if (actor.state == 3) {
                    // The walk keeps it on ground the same way as other actors, stopping at
                    // groundY.
                    actor.x -= 4;
                    if ((groundOffset = getGroundOffset(actor)) != -1) {
                        actor.setY(actor.getY() - Math.abs(groundOffset));
                    } else {
                        actor.setY(actor.getY() + Game.fallSpeed);
                    }

                    if (actor.y >= groundY) {
                        actor.y = groundY;
                    }
                }
            }
        }
    }

    /**
     * Shared by kinds 5 and 15: actors that sweep across the view above the player and fire. Kind
     * 5 drops kind 19 shots in groups of three and kind 15 fires homing kind 15 shots. Hits lower
     * health until defeatActor sets grounded; then it takes no hits, stops firing and trails
     * explosions until groundY or removal.
     */
    private static void updateEnemy(int index) {
        Sprite actor;
        (actor = sprites[index]).moveX = 0;
        // Once grounded is set the actor only emits particles each tick, takes no more hits and
        // stops firing, until it reaches groundY or is dead and is removed.
        if (actor.grounded) {
            int width = actor.width();
            emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.height()), false);
            // The defeated actor is released when it reaches groundY or is attached as a part.
            if (actor.y >= groundY || actor.attached) {
                releaseActor(index);
                return;
            }
        } else {
            int hit;
            if ((hit = interactWithSprite(actor, 1)) != -1) {
                Sprite attacker = shotPool[hit];
                damageSprite(index, GameConfig.shotDamageByKind[attacker.kind]);
            }
        }

        if (Game.frameCount > actor.nextShotFrame && !actor.grounded) {
            if (actor.kind == 5) {
                spawnShot(19, actor.x - Game.scrollX, actor.y - Game.scrollY, 0, 1, false);
                ++actor.step;
                actor.step %= 3;
                // After every third shot the next group is delayed by 10 frames plus a
                // randomInt(10) roll.
                if (actor.step == 0) {
                    actor.nextShotFrame = Game.frameCount + randomInt(10) + 10;
                }
            } else {
                // directionScratch doubles as scratch space for the aim direction; its first two
                // entries are overwritten here.
                setDirection(directionScratch, actor.x, actor.y, player.x, player.y);

                int shot;
                if ((shot = spawnShot(15, actor.x - Game.scrollX, actor.y - Game.scrollY, directionScratch[0], directionScratch[1], false)) != -1) {
                    shotPool[shot].links[0] = actor.links[0];
                    shotPool[shot].links[1] = actor.links[1];
                    // targetPos[0] lies beyond the map end on the side the player is on, so the
                    // shot keeps flying that way.
                    shotPool[shot].targetPos[0] = directionScratch[0] == -1 ? -Game.scrollX - shotPool[shot].width() : boundaryX;
                    actor.nextShotFrame = Game.frameCount + randomInt(10) + 10;
                }
            }
        }

        // Kind 5 cycles part 1 through frames 0 to 4; kind 15 steps it by 2 within 16.
        if (actor.kind == 5) {
            actor.frames[1]++;
            if (actor.frames[1] == 5) {
                actor.frames[1] %= 1;
            }
        } else {
            actor.frames[1] += 2;
            actor.frames[1] %= 16;
        }

        int distance;
        switch (actor.state) {
            // State 1 drifts toward the left edge of the view and state 2 toward the right. Height
            // depends on horizontal distance to the player, capped at 80: directly above, target y
            // is 96 + 32 = 128, and at 80 or more away it is 48.
            case 1:
                moveSprite(actor, Game.scrollX, 32, true, false, false);
                if ((distance = actor.x - player.x) < 0) {
                    distance = -distance;
                }

                if (distance > 80) {
                    distance = 80;
                }

                moveSprite(actor, 0, (96 - distance) * 16 / 16 + 32, false, true, false);
                // Passing the left edge sends kind 5 back to the right but removes kind 15.
                if (actor.x < Game.scrollX) {
                    if (actor.kind == 5) {
                        actor.state = 2;
                        break;
                    }
                    releaseActor(index);
                    return;
                }
                break;
            case 2:
                moveSprite(actor, Game.scrollX + GameCanvas.screenWidth, 32, true, false, false);
                if ((distance = actor.x - player.x) < 0) {
                    distance = -distance;
                }

                if (distance > 80) {
                    distance = 80;
                }

                moveSprite(actor, 0, (96 - distance) * 16 / 16 + 32, false, true, false);
                if (actor.x >= Game.scrollX + GameCanvas.screenWidth) {
                    actor.state = 1;
                }
                break;
            default:
                break;
        }

        // Facing follows the sign of links[0].
        actor.facingLeft = actor.links[0] < 0;
    }

    /**
     * Kind 10: a stationary gun that turns toward the player and lobs kind 25 shells. A links[0]
     * other than -1 counts up through a 10-tick destruction with explosions before release.
     */
    private static void updatePillbox(int index) {
        Sprite actor;
        if ((actor = sprites[index]).links[0] != -1) {
            ++actor.links[0];
            int width = actor.width();
            emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.height()), false);
            if (actor.links[0] >= 10) {
                releaseActor(index);
                return;
            }
        } else {
            int hit;
            if ((hit = interactWithSprite(actor, 1)) != -1) {
                Sprite attacker = shotPool[hit];
                damageSprite(index, GameConfig.shotDamageByKind[attacker.kind]);
            }
        }

        if (actor.getX() > 16) {
            actor.moveX = 0;
        }

        // Once the cooldown has passed, a randomInt(100) roll under 15 puts it into firing state
        // 7.
        if (Game.frameCount > actor.nextShotFrame && randomInt(100) < 15) {
            actor.state = 7;
            actor.nextShotFrame = Game.frameCount + randomInt(10) + 2;
        }

        boolean aimed = false;
        int offset = 15;

        // Part 1 turns by 2 per tick toward 5 when the player is to the right or to 1 when to the
        // left; only at that end frame is it aimed.
        if (actor.x < player.x) {
            if (actor.frames[1] < 5) {
                actor.frames[1] = (byte) (actor.frames[1] + 2);
            } else {
                actor.frames[1] = 5;
                aimed = true;
            }
        } else {
            offset = -15;
            if (actor.frames[1] > 1) {
                actor.frames[1] = (byte) (actor.frames[1] - 2);
            } else {
                actor.frames[1] = 1;
                aimed = true;
            }
        }

        switch (actor.state) {
            case 7:
                if (aimed) {
                    // The shell leaves 66 pixels above the actor and 15 pixels toward the player.
                    setDirection(directionScratch, actor.x + offset, actor.y - 66, player.x, player.y);
                    spawnShot(25, actor.x - Game.scrollX + offset, actor.y - Game.scrollY - 66, directionScratch[0], directionScratch[1], false);
                    actor.state = 0;
                    actor.nextShotFrame = Game.frameCount + randomInt(10) + 2;
                }
                return;
            default:
                return;
        }
    }
    public static int eventCount = 0;
    public static int bonusCount = 0;
    public static int targetIndex = -1;
    private static boolean sceneFlag = false;

    /**
     * Kind 14: takes hits from the player's shots, walks back inward near either screen edge, and
     * otherwise may start firing on a randomInt(100) roll under 35. The shot leaves at animation
     * position 2 along one of five aim headings, and a timers[0] other than -1 counts 10 ticks
     * before release.
     */
    private static void updateSprite(int i) {
        Sprite s = sprites[i];
        if (s.timers[0] != -1) {
            s.timers[0]++;
            if (s.timers[0] >= 10) {
                releaseActor(i);
                return;
            }
            s.advanceFrame();
            return;
        }
        int spr;
        if ((spr = interactWithSprite(s, 1)) != -1) {
            Sprite r = shotPool[spr];
            damageSprite(i, GameConfig.shotDamageByKind[r.kind]);
        }
        if (Game.frameCount > s.nextActionFrame) {
            if (s.getX() > GameCanvas.screenWidth - 16) {
                s.state = 1;
                s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                s.setAnimation(1, StageData.alienWalkFrames, StageData.alienWalkFrames.length, true);
            } else if (s.getX() < 16) {
                s.state = 2;
                s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                s.facingLeft = true;
                s.setAnimation(1, StageData.alienWalkFrames, StageData.alienWalkFrames.length, true);
            } else {
                s.idleTicks = 0;
                if ((spr = randomInt(100)) < 35) {
                    s.state = 7;
                    s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                    s.setAnimation(2, StageData.alienFireFrames, StageData.alienFireFrames.length, false);
                }
            }
        }
        switch (s.state) {
            case 1:
                // Walking stops on a blocked step or missing ground and returns to the standing
                // animation.
                if (!moveActor(i, true, true, 2)) {
                    s.state = 0;
                    s.nextActionFrame = Game.frameCount;
                    s.setAnimation(0, StageData.alienStandFrames, StageData.alienStandFrames.length, true);
                }
                break;
            case 2:
                if (moveActor(i, false, true, 2)) {
                    s.idleTicks = 0;
                } else {
                    s.state = 0;
                    s.nextActionFrame = Game.frameCount;
                    s.setAnimation(0, StageData.alienStandFrames, StageData.alienStandFrames.length, true);
                }
                break;
            case 7:
                if (s.animId == -1) {
                    s.state = 0;
                    s.setAnimation(0, StageData.alienStandFrames, StageData.alienStandFrames.length, true);
                } else if (s.animPos == 2) {
                    // setDirection leaves its result in directionScratch[2], which indexes the
                    // aimShotSpeedX and aimShotSpeedY tables. directionScratch is shared, so read slot 2 straight after the
                    // call.
                    setDirection(directionScratch, s.x, s.y, player.x, player.y);
                    // The shot leaves 17 pixels above the actor and 34 pixels to its facing side,
                    // and the speed table is mirrored to match.
                    int positionX = s.x - Game.scrollX;
                    int positionY = s.y - Game.scrollY - 17;
                    int spdRatioX = -StageData.aimShotSpeedX[directionScratch[2]];
                    int spdRatioY = StageData.aimShotSpeedY[directionScratch[2]];
                    if (s.facingLeft) {
                        positionX -= 23 + 11;
                    } else {
                        positionX += 23 + 11;
                        spdRatioX = -spdRatioX;
                    }
                    spawnShot(14, positionX, positionY, spdRatioX, spdRatioY, false);
                    s.nextActionFrame = Game.frameCount + randomInt(10) + 10;
                }
                break;
        }
        s.advanceFrame();
    }

    /**
     * Kinds 6 and 7 walk between the screen edges without a ground check and fire horizontal
     * shots, kind 11 for kind 6 and kind 16 for kind 7, when their gun frame reaches the firing
     * position. A timers[0] other than -1 counts a 10-tick destruction with explosions.
     */
    private static void updateFlyer(int i) {
        Sprite s = sprites[i];
        if (s.timers[0] != -1) {
            s.timers[0]++;
            int w = s.getFrameWidth();
            emitParticle(0, s.getX() + randomInt(w) - (w >> 1), s.getY() - randomInt(s.getFrameHeight()), false);
            if (s.timers[0] >= 10) {
                releaseActor(i);
                return;
            }
        } else {
            int spr;
            if ((spr = interactWithSprite(s, 1)) != -1) {
                Sprite r = shotPool[spr];
                damageSprite(i, GameConfig.shotDamageByKind[r.kind]);
            }
        }
        if (Game.frameCount > s.nextActionFrame) {
            if (s.getX() > GameCanvas.screenWidth - 16) {
                s.state = 1;
                s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
            } else if (s.getX() < 16) {
                s.state = 2;
                s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
            } else if (randomInt(100) < 15) {
                s.state = 7;
                s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
            }
        }
        switch (s.state) {
            case 1:
                if (moveActor(i, true, false, 1)) {
                    s.advanceFrame();
                    s.idleTicks = 0;
                    // While moving, kind 6 cycles part 1 through 0, 2, 4, 6, while kind 7 steps
                    // part 1 up to 5.
                    if (s.kind == 6) {
                        s.frames[1] += 2;
                        s.frames[1] %= 8;
                    } else if (s.kind == 7) {
                        s.counter++;
                        s.counter &= 6;
                        if (s.frames[1] != 5) {
                            s.frames[1]++;
                        }
                    }
                } else {
                    s.state = 0;
                    s.nextActionFrame = Game.frameCount;
                }
                break;
            case 2:
                if (moveActor(i, false, false, 1)) {
                    s.advanceFrame();
                    s.idleTicks = 0;
                    if (s.kind == 6) {
                        s.frames[1] += 2;
                        s.frames[1] %= 8;
                    } else if (s.kind == 7) {
                        s.counter++;
                        s.counter &= 6;
                        if (s.frames[1] != 5) {
                            s.frames[1]++;
                        }
                    }
                } else {
                    s.state = 0;
                    s.nextActionFrame = Game.frameCount;
                    if (s.kind == 7 && s.frames[1] != 5) {
                        s.frames[1]++;
                    }
                }
                break;
            case 7:
                s.idleTicks = 0;
                // Kind 6 turns part 0 by 2 each tick and fires when it reaches 6; kind 7 lowers
                // part 1 to 1 and fires there.
                if (s.kind == 6) {
                    int n = s.frames[0];
                    if (n == 6) {
                        // Shots leave 40 pixels above the actor and 28 pixels to its facing side.
                        int x = s.getX() - 28;
                        int y = s.getY() - 40;
                        int spdX = -GameConfig.shotSpeedX;
                        if (!s.facingLeft) {
                            x += 28 << 1;
                            spdX = GameConfig.shotSpeedX;
                        }
                        spawnShot(11, x, y, spdX, 0, false);
                        s.state = 0;
                        s.nextActionFrame = Game.frameCount + randomInt(5) + 2;
                        return;
                    }
                    n += 2;
                    n %= 8;
                    s.frames[0] = (byte) n;
                } else if (s.kind == 7) {
                    int n = s.frames[1];
                    if (n == 1) {
                        int x = s.getX() - 28;
                        int y = s.getY() - 40;
                        int spdX = -GameConfig.shotSpeedX;
                        if (!s.facingLeft) {
                            x += 28 << 1;
                            spdX = GameConfig.shotSpeedX;
                        }
                        spawnShot(16, x, y, spdX, 0, false);
                        s.state = 0;
                        s.nextActionFrame = Game.frameCount + randomInt(5) + 2;
                        return;
                    }
                    if (n != 1) {
                        n--;
                        s.frames[1] = (byte) n;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps soldier flags to a variant 0 to 3: bit 0 gives 1, otherwise bit 3 gives 2, otherwise
     * bit 4 gives 3. The variant is passed negated to setAnimation and decides the extra spawn in
     * defeatActor.
     */
    private static int soldierVariant(int flags) {
        int kind = 0;
        if ((flags & 1) != 0) {
            kind = 1;
        } else if ((flags & 1 << 3) != 0) {
            kind = 2;
        } else if ((flags & 1 << 4) != 0) {
            kind = 3;
        }
        return kind;
    }

    /**
     * Kind 0 update. The actor takes hits unless playing death animation 2, walks back from either
     * screen edge and, once its cooldown passes, chooses a behaviour from its flags; the switch
     * below then acts on the state every tick. Death animations 2 and 8 end in release.
     */
    private static void updateSoldier(int i) {
        Sprite s = sprites[i];
        int s_r;
        if (s.animId != 2 && (s_r = interactWithSprite(s, 1)) != -1) {
            Sprite r = shotPool[s_r];
            damageSprite(i, GameConfig.shotDamageByKind[r.kind]);
        }
        if (s.animId != 2 && !s.attached) {
            // firesRifle implies meleeAlt, and throwsAltGrenade implies throwsGrenades, so one flag can activate two
            // behaviours.
            boolean firesRifle = (s.flags & 1) == 1;
            boolean closesIn = (s.flags & 1 << 1) == 1 << 1;
            boolean throwsGrenades = (s.flags & 1 << 2) == 1 << 2;
            boolean meleeAlt = (s.flags & 1 << 3) == 1 << 3;
            boolean aimsBazooka = (s.flags & 1 << 4) == 1 << 4;
            boolean throwsAltGrenade = (s.flags & 1 << 5) == 1 << 5;
            if (throwsAltGrenade) {
                throwsGrenades = true;
            }
            if (firesRifle) {
                meleeAlt = true;
            }
            int kind = soldierVariant(s.flags);
            int x = s.getX();
            // Near either edge the actor turns to walk inward two frames from now.
            if (x > GameCanvas.screenWidth - s.getWidth()) {
                s.state = 1;
                s.nextActionFrame = Game.frameCount + 2;
            }
            if (x < s.getWidth()) {
                s.state = 2;
                s.nextActionFrame = Game.frameCount + 2;
            }
            // Being well on screen keeps the idle timeout from removing it.
            if (x > 16 && x < GameCanvas.screenWidth - 16) {
                s.idleTicks = 0;
            }
            // Decision priority is aimsBazooka, then throwsGrenades, then firesRifle, then closesIn. Only the first set
            // flag is acted on.
            if (Game.frameCount > s.nextActionFrame) {
                if (aimsBazooka) {
                    s.animId = -1;
                    s.setAnimation(9, StageData.soldierStandFrames, -kind, true);
                    s.state = 0;
                    updateFacing(i);
                    // On a randomInt(100) roll under 25 it aims and fires a kind 12 shot along the
                    // heading to the player, using per-heading muzzle offsets mirrored when facing
                    // right.
                    if (randomInt(100) < 25) {
                        s.state = 10;
                        int dx = player.x - s.x;
                        int dy = player.y - s.y;
                        setDirection(directionScratch, 0, 0, dx, dy);
                        int dir = directionScratch[2];
                        s.setAnimation(15, StageData.bazookaAimFrames, -dir, false);
                        s.nextActionFrame = Game.frameCount + 3;

                        dx = s.getX() - StageData.bazookaMuzzleX[dir];
                        dy = s.getY() - StageData.bazookaMuzzleY[dir];

                        int spdRatioX = -StageData.aimShotSpeedX[dir];
                        int spdRatioY = StageData.aimShotSpeedY[dir];
                        if (!s.facingLeft) {
                            dx += StageData.bazookaMuzzleX[dir] << 1;
                            spdRatioX = -spdRatioX;
                        }

                        spawnShot(12, dx, dy, spdRatioX, spdRatioY, false);
                    }
                } else if (throwsGrenades) {
                    s.animId = -1;
                    s.counter = 3;
                    s.state = 0;
                    updateFacing(i);
                    int spr;
                    // Rolls under 35 walk one way or the other, rolls from 35 to 54 throw (state
                    // 6), and the rest stand for 5 frames.
                    if ((spr = randomInt(100)) < 35) {
                        if (randomInt(100) < 50) {
                            s.state = 1;
                            s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                        } else {
                            s.state = 2;
                            s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                        }
                    } else if (spr < 55) {
                        s.state = 6;
                        s.setAnimation(5, StageData.soldierThrowFrames, StageData.soldierThrowFrames.length, false);
                        s.nextActionFrame = Game.frameCount + randomInt(10) + 15;
                    } else {
                        s.state = 0;
                        s.animId = -1;
                        s.setAnimation(9, StageData.soldierStandFrames, -kind, true);
                        s.nextActionFrame = Game.frameCount + 5;
                    }
                } else if (firesRifle) {
                    // Rifle soldiers pick between firing (state 7) and state 8, playing the
                    // matching animation only when on screen.
                    if (randomInt(100) < 50)
                        s.state = 7;
                    else
                        s.state = 8;
                    if (s.state == 7) {
                        if (isOnScreen(i))
                            s.setAnimation(6, StageData.soldierFireFrames, StageData.soldierFireFrames.length, false);
                    } else if (isOnScreen(i))
                        s.setAnimation(7, StageData.deathFrames, StageData.deathFrames.length, false);
                    s.nextActionFrame = Game.frameCount + randomInt(20);
                } else if (closesIn) {
                    int dx = Math.abs(player.x - s.x);
                    int dy = Math.abs(player.y - s.y);
                    // Within 32 pixels on both axes it closes in for melee; within 80 it either
                    // approaches (state 5) or plays the startle animation and flees (state 4),
                    // unless meleeAlt is set; otherwise it wanders.
                    if (dx < 32 && dy < 32) {
                        s.state = 3;
                        s.nextActionFrame = Game.frameCount + 5;
                    } else if (dx < 80 && dy < 32 && !meleeAlt) {
                        if (randomInt(100) < 30) {
                            s.state = 5;
                            s.nextActionFrame = Game.frameCount + 999;
                        } else {
                            s.state = 4;
                            s.setAnimation(3, StageData.soldierStartleFrames, StageData.soldierStartleFrames.length, false);
                            s.nextActionFrame = Game.frameCount + 999;
                        }
                    } else {
                        int spr;
                        if ((spr = randomInt(3)) == 0) {
                            s.state = 1;
                        } else if (spr == 1) {
                            s.state = 2;
                        } else {
                            s.animId = -1;
                            s.setAnimation(9, StageData.soldierStandFrames, -kind, true);
                            s.state = 0;
                        }
                        resetCooldown(i);
                    }
                }
            }
            // While animation 3 plays, nothing else happens.
            if (s.animId == 3) {
                s.advanceFrame();
            } else {
                switch (s.state) {
                    case 0:
                        s.animId = -1;
                        s.setAnimation(9, StageData.soldierStandFrames, -kind, true);
                        s.state = 0;
                        break;
                    case 1:
                        if (moveActor(i, true, false, 3)) {
                            s.setAnimation(0, StageData.runFrames, -kind, true);
                        } else {
                            s.state = 2;
                            resetCooldown(i);
                        }
                        break;
                    case 2:
                        if (moveActor(i, false, false, 3)) {
                            s.setAnimation(0, StageData.runFrames, -kind, true);
                        } else {
                            // A soldier stuck left of the screen is lifted a tile at a time until
                            // canStep allows a step right.
                            if (x < -(s.getWidth() >> 1)) {
                                // raise the sprite until it can step again
                                boolean canupload = false;
                                while (!canupload) {
                                    s.y -= 16;
                                    canupload = canStep(s, false);
                                }
                                if (!canupload) {
                                    s.setAnimation(2, StageData.runFrames, -kind, false);
                                } else {
                                    moveActor(i, false, false, 3);
                                }
                            } else {
                                s.state = 1;
                                resetCooldown(i);
                            }
                        }
                        break;
                    case 3:
                    case 5: {
                        int len = Math.abs(s.x + s.getWidth() / 2 - (player.x + player.getWidth() / 2));
                        // In reach, a randomInt(100) roll under 20 starts a melee swing; the swing
                        // hurts the player for 10 at animation position 5 if they overlap.
                        if (len < 32) {
                            if (randomInt(100) < 20) {
                                s.state = 3;
                                s.nextActionFrame = Game.frameCount + StageData.soldierMeleeFrames.length + 2;
                                if (meleeAlt) {
                                    s.setAnimation(1, StageData.soldierAltMeleeFrames, StageData.soldierAltMeleeFrames.length, false);
                                } else
                                    s.setAnimation(1, StageData.soldierMeleeFrames, StageData.soldierMeleeFrames.length, false);
                                if (s.x > player.x) {
                                    s.facingLeft = true;
                                } else if (s.x < player.x) {
                                    s.facingLeft = false;
                                }
                            }
                            if (s.animId == 1 && s.animPos == 5 && findOverlappingPart(s, player) != -1) {
                                hurtPlayer(10);
                            }
                        } else if (s.x + s.getWidth() / 2 < player.x + player.getWidth() / 2) {
                            if (moveActor(i, false, false, 3)) {
                                s.setAnimation(0, StageData.runFrames, -kind, true);
                            } else {
                                s.state = 1;
                                resetCooldown(i);
                            }
                        } else {
                            if (moveActor(i, true, false, 3)) {
                                s.setAnimation(0, StageData.runFrames, -kind, true);
                            } else {
                                s.state = 2;
                                resetCooldown(i);
                            }
                        }
                        // Far from the player the next decision comes at once.
                        if (len > 80) {
                            s.nextActionFrame = Game.frameCount;
                        }
                        break;
                    }
                    case 4: {
                        boolean notColide;
                        if (s.x < player.x) {
                            if (notColide = moveActor(i, true, false, 4)) {
                                s.setAnimation(4, StageData.soldierFleeFrames, StageData.soldierFleeFrames.length, true);
                            } else {
                                s.state = 2;
                                resetCooldown(i);
                            }
                        } else {
                            if (notColide = moveActor(i, false, false, 4)) {
                                s.setAnimation(4, StageData.soldierFleeFrames, StageData.soldierFleeFrames.length, true);
                            } else {
                                s.state = 1;
                                resetCooldown(i);
                            }
                        }
                        break;
                    }
                    case 6:
                        // The grenade leaves at animation position 4 of the throw, half a frame
                        // height up and two thirds across the frame on the facing side.
                        if (s.animId == 5 && s.animPos == 4) {
                            int y = s.getY() - s.getFrameHeight() / 2;
                            // Horizontal speed is a third of soldierGrenadeSpeedX, doubled when the player is
                            // more than 80 pixels away, using integer division. For example,
                            // soldierGrenadeSpeedX 9 gives 3 near and 6 far. Vertical speed is -(soldierGrenadeSpeedY * 7) /
                            // 4, so a value of 4 gives -7.
                            int spdRatioX = (Math.abs(s.x + s.getFrameWidth() / 2 - (player.x + player.getFrameWidth() / 2)) > 80
                                    ? GameConfig.soldierGrenadeSpeedX * 2 : GameConfig.soldierGrenadeSpeedX) / 3;
                            int spdRatioY = -(GameConfig.soldierGrenadeSpeedY * 7) / 4;
                            int u;
                            if (!s.facingLeft) {
                                u = s.getX() + s.getFrameWidth() * 2 / 3;
                            } else {
                                u = s.getX() + s.getFrameWidth() / 3;

                                spdRatioX = -spdRatioX;
                            }
                            // throwsAltGrenade swaps the projectile type from 9 to 20; the speed and position
                            // are the same.
                            if (throwsAltGrenade) {
                                spawnShot(20, u, y, spdRatioX, spdRatioY, false);
                            } else {
                                spawnShot(9, u, y, spdRatioX, spdRatioY, false);
                            }
                        }
                        break;
                    case 7:
                        if (s.animId == -1) {
                            updateFacing(i);
                            s.counter = 16;
                        } else if (s.animId == 6 && s.animPos == 1) {
                            // The rifle shot leaves at animation position 1, 30 pixels up and 10
                            // pixels to the facing side.
                            int shotX = s.getX() - 10;
                            int shotY = s.getY() - 30;
                            int spdX = -GameConfig.shotSpeedX;
                            if (!s.facingLeft) {
                                shotX += 20;
                                spdX = GameConfig.shotSpeedX;
                            }
                            spawnShot(10, shotX, shotY, spdX, 0, false);
                        }
                        break;
                    case 8:
                        if (s.animId == -1) {
                            updateFacing(i);
                            s.counter = 19;
                        }
                        break;
                    default:
                        break;
                }
            }
            s.advanceFrame();
        }
        // Dying actors still advance their animation and are released when it ends.
        if (s.animId == 2) {
            s.idleTicks = 0;
            s.advanceFrame();
            if (s.animId == -1) {
                releaseActor(i);
            }
        } else if (s.animId == 8) {
            s.advanceFrame();
            if (s.animId == -1) {
                releaseActor(i);
            }
        }
    }
    private static int counter;
    private static int offsetX;
    private static int offsetY;
    /**
     * Starting y of the kind 25 actor; states 24 and 25 keep it within 16 pixels of this.
     */
    private static int baseY;
    private static Image backgroundImage;
    private static int stage;
    private static boolean sceneReady;
    private static short[] tile;
    private static short[] backTile;
    private static byte[] backTileMap;
    private static boolean[] slotUsed;
    private static byte[] enemyStates;
    private static byte[] enemyTimers;
    private static Sprite[] animations;
    private static Sprite[] enemyShots;
    public static int killCount;
    /**
     * Scratch result for setDirection used by kind 26 so that directionScratch is left untouched.
     */
    public static final int[] aimResult = new int[4];
    public static int waveIndex;
    public static int spawnFrame = 0;
    public static int spawnIndex = 0;
    public static int scoreBonus = 0;
    private static boolean finished = false;

    /**
     * Runs the compound actors, kinds 23, 25 and 26, as state machines whose timed states wait on
     * nextActionFrame. Hits damage the whole actor and, for kinds 25 and 26, also the part hit,
     * whose own health changes its frame when used up. Defeat leads to a burning phase that
     * releases the actor together with its parts, and the steering set by each state is applied at
     * the end.
     */
    private static void updateEnemy2(int slot) {
        Sprite actor;
        int shotSlot;
        if ((shotSlot = interactWithSprite(actor = sprites[slot], 1)) != -1) {
            Sprite shot = shotPool[shotSlot];
            damageSprite(slot, GameConfig.shotDamageByKind[shot.kind]);
            if (actor.kind == 26 || actor.kind == 25) {
                int part = shot.hitIndex;
                boolean partDestroyed = false;
                // Parts 0 to 3 of kind 26 and 0 to 2 of kind 25 have their own health, at bits 8 +
                // 6 * part, so part 1 uses bits 14 to 19. Each hit costs one point regardless of
                // the shot's damage.
                if (part <= 3 && actor.kind == 26 || part <= 2 && actor.kind == 25) {
                    // each part keeps a 6-bit health value, starting at bit 8
                    int health = actor.health >> 8 + part * 6 & 0x3f;
                    if (--health <= 0) {
                        partDestroyed = true;
                        health = 0;
                    }
                    actor.health &= ~(63 << 8 + part * 6);
                    actor.health |= health << 8 + part * 6;
                }
                // Three hits on part 2 of kind 26 while part 0 shows start effectState 39 and hide
                // part 0 until the state machine brings it back.
                if (actor.kind == 26 && part == 2 && actor.effectState != 39 && actor.frames[2] != 6 && actor.parts[0].visible) {
                    actor.hitCount++;
                    if (actor.hitCount >= 3) {
                        actor.effectState = 39;
                        actor.parts[0].visible = false;
                    }
                }
                // A used-up part switches to its broken frame once.
                if (partDestroyed) {
                    if (actor.kind == 26) {
                        if (part == 0 && actor.frames[0] != 4) {
                            actor.frames[0] = 4;
                        }
                        if (part == 1 && actor.frames[1] != 5) {
                            actor.frames[1] = 5;
                        }
                        if (part == 2 && actor.frames[2] != 6) {
                            actor.parts[0].visible = false;
                            actor.frames[2] = 6;
                        }
                        if (part == 3 && actor.frames[3] != 7) {
                            actor.frames[3] = 7;
                        }
                    } else if (actor.kind == 25) {
                        if (part == 0 && actor.frames[0] != 3) {
                            actor.frames[0] = 3;
                        }
                        if (part == 1 && actor.frames[1] != 4) {
                            actor.frames[1] = 4;
                        }
                        if (part == 2 && actor.frames[2] != 5) {
                            actor.frames[2] = 5;
                        }
                    }
                }
            }
        }
        actor.update();
        boolean timerDone = false;
        // timerDone tells the timed states whether their wait is over.
        if (Game.frameCount >= actor.nextActionFrame) {
            timerDone = true;
        }
        // Kind 25 cycle: a roll leads either to 24 (sink 50 frames) then 18, or to 20. 18 raises
        // part 1, then 15, 16 and 17 fire spreads of 3, 4 and 5 shots, 19 lowers part 1 and 25
        // rises for 50 frames. 20 raises part 1, then 22 aims and fires kind 23, 23 waits 50
        // frames and 21 lowers part 1.
        if (actor.kind == 25) {
            int nextState = -1;
            // State 13, set by defeatActor, moves to the middle of the view and burns for 9 ticks;
            // state 14 burns 5 more, then ends the actor and its two parts.
            if (actor.state == 13) {
                moveSprite(actor, Game.scrollX + (GameCanvas.screenWidth >> 1), 0, true, false, false);
                actor.steerFlags = 0;
                int width = actor.getWidth();
                emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                actor.timer++;
                if (actor.timer > 8) {
                    actor.state = 14;
                    actor.timer = 0;
                }
            } else if (actor.state == 14) {
                actor.steerFlags = 0;
                actor.timer++;
                int width = actor.getWidth();
                emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                if (actor.timer >= 5) {
                    actor.parts[0].active = false;
                    actor.parts[1].active = false;
                    // Type 25's two parts were counted as active actors, so the count drops by 2
                    // here. Type 26's four parts drop it by 4. The return skips applySteering for the
                    // released slot.
                    activeActorCount -= 2;
                    releaseActor(slot);
                    return;
                }
            } else if (actor.state == 24) {
                if (timerDone) {
                    nextState = 18;
                } else {
                    actor.y++;
                    if (actor.y > baseY + 16) {
                        actor.y = baseY + 16;
                    }
                }
            } else if (actor.state == 25) {
                if (timerDone) {
                    nextState = 11;
                } else {
                    actor.y--;
                    if (actor.y < baseY - 16) {
                        actor.y = baseY - 16;
                    }
                }
            } else if (actor.state != 18 && actor.state != 20) {
                // State 22 turns the cannon, part 0, until the timer fires; the frame also picks
                // which of five muzzle offsets the shot uses.
                if (actor.state == 22) {
                    int cannon = 2;
                    switch (actor.parts[0].frame) {
                        case 6:
                            cannon = 4;
                            break;
                        case 7:
                            cannon = 3;
                            break;
                        case 8:
                            cannon = 2;
                            break;
                        case 9:
                            cannon = 1;
                            break;
                        case 10:
                            cannon = 0;
                            break;
                        default:
                            break;
                    }
                    if (timerDone) {
                        // The kind 23 line reaches 150 pixels up and slope pixels sideways, which
                        // points it at the player: 60 pixels to the right and 100 above gives a
                        // slope of 90.
                        int slope = (player.x - (actor.x + GameConfig.cannonOffsetX[2])) * 150 / (actor.y - player.y);
                        spawnShot(23, actor.x - Game.scrollX + GameConfig.cannonOffsetX[cannon], actor.y - Game.scrollY + GameConfig.cannonOffsetY[cannon], MathUtil.toFixed(slope), -MathUtil.toFixed(150), false);
                        nextState = 23;
                        actor.nextActionFrame = Game.frameCount + 50;
                    } else {
                        // turn the cannon towards the player
                        int dx;
                        // Frames 10 and 9 point left, 7 and 6 right, 8 straight up; part 1 shows
                        // only with the straight barrel.
                        boolean barrelVisible;
                        if ((dx = player.x - (actor.x + GameConfig.cannonOffsetX[2])) < -80) {
                            actor.parts[0].frame = 10;
                            barrelVisible = false;
                        } else if (dx < -32) {
                            actor.parts[0].frame = 9;
                            barrelVisible = false;
                        } else if (dx > 80) {
                            actor.parts[0].frame = 6;
                            barrelVisible = false;
                        } else if (dx > 32) {
                            actor.parts[0].frame = 7;
                            barrelVisible = false;
                        } else {
                            actor.parts[0].frame = 8;
                            barrelVisible = true;
                        }
                        actor.parts[1].visible = barrelVisible;
                    }
                } else if (actor.state == 23) {
                    if (timerDone) {
                        nextState = 21;
                    }
                } else if (actor.state == 15) {
                    // All shots in a spread leave 45 pixels right of and 90 above the actor.
                    if (timerDone) {
                        int speed = MathUtil.toFixed(10);
                        int spread = MathUtil.toFixed(30);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, 0, -speed, false);
                        int vx = MathUtil.toPixels(MathUtil.sin(spread) * speed);
                        int vy = MathUtil.toPixels(MathUtil.cos(spread) * speed);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, vx, -vy, false);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -vx, -vy, false);
                        nextState = 16;
                        actor.nextActionFrame = Game.frameCount + 30 + randomInt(15);
                        actor.targetPos[0] = player.x - 50;
                        actor.steerFlags = 1;
                    }
                } else if (actor.state == 16) {
                    if (timerDone) {
                        int speed = MathUtil.toFixed(10);
                        int spread;
                        int vx = MathUtil.toPixels(MathUtil.sin(spread = MathUtil.toFixed(10)) * speed);
                        int vy = MathUtil.toPixels(MathUtil.cos(spread) * speed);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, vx, -vy, false);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -vx, -vy, false);
                        int wideSpread;
                        int wideVx = MathUtil.toPixels(MathUtil.sin(wideSpread = MathUtil.toFixed(30)) * speed);
                        int wideVy = MathUtil.toPixels(MathUtil.cos(wideSpread) * speed);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, wideVx, -wideVy, false);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -wideVx, -wideVy, false);
                        nextState = 17;
                        actor.nextActionFrame = Game.frameCount + 30 + randomInt(15);
                        actor.targetPos[0] = player.x - 50;
                        actor.steerFlags = 1;
                    }
                } else if (actor.state == 17) {
                    if (timerDone) {
                        int speed = MathUtil.toFixed(10);
                        int spread = MathUtil.toFixed(20);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, 0, -speed, false);
                        int vx = MathUtil.toPixels(MathUtil.sin(spread) * speed);
                        int vy = MathUtil.toPixels(MathUtil.cos(spread) * speed);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, vx, -vy, false);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -vx, -vy, false);
                        int wideSpread;
                        int wideVx = MathUtil.toPixels(MathUtil.sin(wideSpread = MathUtil.toFixed(40)) * speed);
                        int wideVy = MathUtil.toPixels(MathUtil.cos(wideSpread) * speed);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, wideVx, -wideVy, false);
                        spawnShot(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -wideVx, -wideVy, false);
                        nextState = 19;
                    }
                } else if (actor.state != 19 && actor.state != 21) {
                    if (timerDone) {
                        if (randomInt(100) > 50) {
                            nextState = 24;
                            actor.nextActionFrame = Game.frameCount + 50;
                        } else {
                            nextState = 20;
                        }
                    } else {
                        actor.grounded = false;
                    }
                } else if (actor.parts[1].y < 40) {
                    // Part 1 moves down 2 pixels a tick to y 40, then hides before the next state.
                    actor.parts[1].y += 2;
                } else {
                    actor.parts[1].y = 40;
                    actor.parts[1].visible = false;
                    if (actor.state == 19) {
                        nextState = 25;
                        actor.nextActionFrame = Game.frameCount + 50;
                    } else {
                        nextState = 11;
                        actor.nextActionFrame = Game.frameCount + randomInt(45);
                    }
                }
            } else if (actor.parts[1].y > 0) {
                // Part 1 moves up 2 pixels a tick to y 0 before the firing state begins.
                actor.parts[1].y -= 2;
            } else {
                actor.parts[1].y = 0;
                nextState = actor.state == 18 ? 15 : 22;
                actor.nextActionFrame = Game.frameCount + randomInt(15);
            }
            if (nextState != -1) {
                actor.state = nextState;
                switch (nextState) {
                    case 18:
                        actor.parts[1].visible = true;
                        actor.parts[1].y = 40;
                        actor.parts[1].frame = 12;
                        actor.targetPos[0] = player.x - 50;
                        actor.steerFlags = 1;
                        break;
                    case 20:
                        actor.parts[1].visible = true;
                        actor.parts[1].y = 40;
                        actor.parts[1].frame = 11;
                        actor.targetPos[0] = player.x - 50;
                        actor.steerFlags = 1;
                        break;
                    case 21:
                        actor.parts[1].visible = true;
                        actor.parts[1].frame = 11;
                        actor.parts[0].frame = 8;
                        actor.steerFlags = 1;
                        actor.targetPos[0] = player.x - 50;
                        break;
                    case 22:
                        actor.steerFlags = 0;
                        break;
                    default:
                        break;
                }
            }
            // States that set steerFlags to 1 steer horizontally toward targetPos[0], 50 pixels
            // left of where the player was.
            if (actor.steerFlags == 1) {
                moveSprite(actor, actor.targetPos[0], 0, true, false, false);
            }
            return;
        }
        // Kind 26 cycle: its default state follows the player at height 80. When the timer ends it
        // goes to 35, which restores part 0 through frames[5] 12 to 14, if part 0 is hidden, not
        // recovering and part 2 intact, otherwise to 36, which flies right and drops kind 21
        // shots. Then 37 lowers parts 2 and 3 and fires kind 22, 38 raises them, and it returns to
        // 31.
        if (actor.kind == 26) {
            int nextState = -1;
            // frames[4] cycles 8 to 11 except in the final burning state.
            if (actor.state != 34) {
                actor.frames[4]++;
                if (actor.frames[4] >= 12) {
                    actor.frames[4] = 8;
                }
            } else {
                timerDone = false;
            }
            actor.parts[0].update();
            // State 33, set by defeatActor, falls and burns until it lands.
            if (actor.state == 33) {
                actor.grounded = true;
                actor.steerFlags = 0;
                int width = actor.getWidth();
                emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                int groundOffset;
                // getGroundOffset returns -1 until ground lies below. The offset then snaps the actor
                // onto it before the final burst state.
                if ((groundOffset = getGroundOffset(actor)) > -1) {
                    actor.grounded = true;
                    actor.setY(actor.getY() + groundOffset);
                    actor.state = 34;
                    actor.timer = 0;
                }
            } else if (actor.state == 34) {
                // State 34 burns 5 ticks, then ends the actor and its four parts.
                actor.steerFlags = 0;
                actor.timer++;
                int width = actor.getWidth();
                emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                if (actor.timer >= 5) {
                    actor.parts[0].active = false;
                    actor.parts[1].active = false;
                    actor.parts[2].active = false;
                    actor.parts[3].active = false;
                    activeActorCount -= 4;
                    releaseActor(slot);
                    return;
                }
            } else if (actor.state == 35) {
                if (timerDone) {
                    nextState = 31;
                } else if (actor.frames[5] < 14) {
                    actor.frames[5]++;
                } else {
                    actor.parts[0].facingLeft = true;
                    actor.parts[0].x = -29;
                    actor.parts[0].y = -29;
                    actor.parts[0].visible = true;
                    actor.state = 36;
                    actor.nextActionFrame = Game.frameCount + 75;
                }
            } else if (actor.state == 36) {
                // While on the right half of the view, kind 21 shots fall on every third frame.
                if (timerDone) {
                    nextState = 37;
                } else if (actor.x - Game.scrollX > GameCanvas.screenWidth / 2 && Game.frameCount % 3 == 0) {
                    spawnShot(21, actor.x - Game.scrollX - 60, actor.y - Game.scrollY + 0, 0, 1, false);
                }
                actor.steerFlags = 1;
                actor.targetPos[0] = Game.scrollX + GameCanvas.screenWidth;
                actor.targetPos[1] = 64;
            } else if (actor.state == 38) {
                // Parts 3 and 2 move up 2 pixels a tick until part 3 passes y -20, then both hide.
                int step;
                if ((step = actor.parts[3].y / 2) >= -10) {
                    step--;
                    actor.parts[2].y = 18 + 2 * step;
                    actor.parts[3].y = 2 * step;
                } else {
                    actor.parts[2].visible = false;
                    actor.parts[3].visible = false;
                    nextState = 31;
                }
            } else {
                // Parts 3 and 2 move down from y -20 to 0, then kind 22 is fired once.
                if (actor.state == 37) {
                    int step;
                    if ((step = actor.parts[3].y / 2) < 0) {
                        step++;
                        actor.parts[2].y = 18 + 2 * step;
                        actor.parts[3].y = 2 * step;
                    } else {
                        spawnShot(22, actor.x - Game.scrollX, actor.y - Game.scrollY, 0, 1, false);
                        nextState = 38;
                        actor.parts[2].visible = false;
                    }
                    actor.steerFlags = 1;
                    actor.targetPos[0] = Game.scrollX + GameCanvas.screenWidth;
                    actor.targetPos[1] = 48;
                } else {
                    if (timerDone) {
                        nextState = !actor.parts[0].visible && actor.effectState == 0 && actor.frames[2] != 6 ? 35 : 36;
                    }
                    actor.grounded = false;
                    actor.steerFlags = 1;
                    actor.targetPos[0] = player.x;
                    actor.targetPos[1] = 80;
                }
            }
            // The recovery effect counts frames[5] down from 15 to 12 while emitting explosions at
            // part 0.
            if (actor.effectState == 39) {
                int width = actor.parts[0].getWidth();
                emitParticle(0, -29 + actor.getX() + randomInt(width) - (width >> 1), -29 + actor.getY() - randomInt(actor.parts[0].getHeight()), false);
                if (actor.frames[5] > 12) {
                    actor.frames[5]--;
                } else {
                    actor.effectState = 0;
                    actor.frames[5] = 15;
                }
            }
            if (nextState != -1) {
                actor.state = nextState;
                if (nextState == 35) {
                    actor.frames[5] = 12;
                    actor.nextActionFrame = Game.frameCount + 75;
                    actor.hitCount = 0;
                    actor.effectState = 0;
                } else if (nextState == 36) {
                    actor.nextActionFrame = randomInt(15) + Game.frameCount;
                } else if (nextState == 37) {
                    actor.parts[2].x = -25;
                    actor.parts[2].y = -2;
                    actor.parts[2].visible = true;
                    actor.parts[3].x = 0;
                    actor.parts[3].y = -20;
                    actor.parts[3].visible = true;
                    actor.nextActionFrame = Game.frameCount + 75;
                }
            }
            // the turret occasionally fires an aimed shot at the player
            if (actor.parts[0].visible && randomInt(100) < 15 && actor.parts[0].animId == -1) {
                int[] aim = aimResult;
                int originX = -29 + actor.x;
                int originY = -29 + actor.y;
                // setDirection fills aimResult from the turret origin 29 pixels up and left of the
                // actor.
                setDirection(aim, 0, 0, player.x - originX, player.y - originY);
                int angle = aim[2];
                actor.parts[0].setAnimation(15, StageData.bazookaAimFrames, -angle, false);
                actor.parts[0].facingLeft = aim[3] != 0;
                int shotX = -29 + actor.getX() - StageData.bazookaMuzzleX[angle];
                int shotY = -29 + actor.getY() - StageData.bazookaMuzzleY[angle];
                int shotVx = -StageData.aimShotSpeedX[angle];
                int shotVy = StageData.aimShotSpeedY[angle];
                if (!actor.parts[0].facingLeft) {
                    shotX += StageData.bazookaMuzzleX[angle] << 1;
                    shotVx = -shotVx;
                }
                spawnShot(12, shotX, shotY, shotVx, shotVy, false);
            }
        } else {
            // Kind 23 with its two parts: state 0 moves to the upper middle of the view for up to
            // 75 frames; state 2 hovers over the player at a random offset and opens its bay;
            // states 3 and 4 fall and explode.
            actor.parts[0].update();
            actor.parts[1].update();
            if (actor.state == 2) {
                if (Game.frameCount >= actor.nextActionFrame) {
                    // With 6 or more active actors, nextActionFrame is not advanced, so this check
                    // repeats every frame until the count drops. Assigning steerFlags replaces the
                    // chase bits with 8 and 0x10.
                    if (activeActorCount < 6) {
                        actor.steerFlags = 0;
                        actor.steerFlags |= 8;
                        actor.steerFlags |= 0x10;
                        actor.nextActionFrame = Game.frameCount + 75;
                    }
                } else if (actor.steerFlags == 0) {
                    // Hovering combines the player's position (bit 2) with a random offset above
                    // it (bit 4).
                    actor.steerFlags |= 2;
                    actor.target = player;
                    actor.steerFlags |= 4;
                    actor.offset[0] = randomInt(50) * (Game.frameCount % 2 == 0 ? 1 : -1);
                    actor.offset[1] = -150 - randomInt(20) * (Game.frameCount % 2 == 0 ? 1 : -1);
                }
            } else if (actor.state == 3) {
                // State 3, set by defeatActor, falls until getGroundOffset finds ground.
                actor.steerFlags = 0;
                actor.grounded = true;
                int width = actor.getWidth();
                emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                int groundOffset;
                if ((groundOffset = getGroundOffset(actor)) > -1) {
                    actor.grounded = true;
                    actor.setY(actor.getY() + groundOffset);
                    actor.state = 4;
                    actor.timer = 0;
                }
            } else if (actor.state == 4) {
                actor.steerFlags = 0;
                actor.timer++;
                int width = actor.getWidth();
                emitParticle(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                if (actor.timer >= 5) {
                    // State 4 releases the actor after 5 ticks and deactivates both parts.
                    releaseActor(slot);
                    actor.parts[0].active = false;
                    actor.parts[1].active = false;
                    activeActorCount -= 2;
                    return;
                }
            } else if (actor.state == 0) {
                if (actor.steerFlags == 0) {
                    actor.steerFlags |= 1;
                    actor.nextActionFrame = Game.frameCount + 75;
                    actor.targetPos[0] = Game.scrollX + (GameCanvas.screenWidth >> 1);
                    actor.targetPos[1] = Game.scrollY + (GameCanvas.screenHeight >> 2);
                }
                int deltaX = actor.targetPos[0] - actor.x;
                // State 0 ends when the timer runs out or the actor is within 4 pixels of its
                // target x.
                if (Game.frameCount >= actor.nextActionFrame || deltaX > -4 && deltaX < 4) {
                    actor.steerFlags = 0;
                    actor.state = 2;
                }
            }
        }
        applySteering(actor);
    }

	private static int x1;

	private static int y1;

	private static int x2;

	private static int y2;

	private static int scrollOffset;

	/**
	 * hurtPlayer plays the hurt and death actions only while this is 0.
	 */
	private static int gameMode;

	private static Sprite[] spritePool;


	public static int overlaySize;

	/**
	 * Kind 16: state 0 settles for up to 10 ticks, state 1 hovers at a random offset above the
	 * player and fires a kind 13 shot toward it every 40 frames while on screen, and after defeat
	 * states 2 and 3 fall and then burn for 5 ticks before release.
	 */
	private static void updateUfo(final int i) {
		final Sprite sprite = GameScene.sprites[i];
		sprite.steerFlags = 0;
		// Falling and burning states take no further hits.
		if ((sprite.state != 2) && (sprite.state != 3)) {
			final int hitIndex = GameScene.interactWithSprite(sprite, 1);
			if (hitIndex != -1) {
				final Sprite attacker = GameScene.shotPool[hitIndex];
				GameScene.damageSprite(i, GameConfig.shotDamageByKind[attacker.kind]);
			}
		}
		sprite.animate();
		if (sprite.state == 1) {
			if (Game.frameCount >= sprite.nextTime) {
				// It fires only when its centre is on screen, but the offset and timer are renewed
				// either way.
				if ((sprite.centerX() > 0) && (sprite.centerX() < GameCanvas.screenWidth)) {
					// directionScratch[0] and directionScratch[1] serve here as scratch space for the
					// direction toward the player.
					GameScene.setDirection(GameScene.directionScratch, sprite.x, sprite.y, GameScene.player.x, GameScene.player.y);
					GameScene.spawnShot(13, sprite.centerX(), sprite.centerY(), GameScene.directionScratch[0] * GameConfig.ufoShotSpeedX, GameScene.directionScratch[1] * GameConfig.ufoShotSpeedY, false);
				}
				sprite.offset[0] = (GameScene.randomInt(60) * ((Game.frameCount % 2 == 0) ? 1 : -1));
				sprite.offset[1] = -(90 + (GameScene.randomInt(20) * ((Game.frameCount % 2 == 0) ? 1 : -1)));
				sprite.nextTime = ((Game.frameCount + 40) + GameScene.randomInt(1));
			} else {
				GameScene.moveSprite(sprite, GameScene.player.x + sprite.offset[0], GameScene.player.y + sprite.offset[1], true, true, false);
			}
		} else if (sprite.state == 2) {
			final int width = sprite.getWidth();
			GameScene.emitParticle(0, (sprite.centerX() + GameScene.randomInt(width)) - (width >> 1), sprite.centerY() - GameScene.randomInt(sprite.getHeight()), false);
			final int groundOffset = GameScene.getGroundOffset(sprite);
			// Landing or passing the left edge starts the burning state.
			if ((groundOffset > -1) || (sprite.centerX() <= 0)) {
				sprite.launched = true;
				sprite.setCenterY(sprite.centerY() + groundOffset);
				sprite.state = 3;
				sprite.timer = 0;
			}
		} else if (sprite.state == 3) {
			sprite.timer = sprite.timer + 1;
			final int width = sprite.getWidth();
			GameScene.emitParticle(0, (sprite.centerX() + GameScene.randomInt(width)) - (width >> 1), sprite.centerY() - GameScene.randomInt(sprite.getHeight()), false);
			if (sprite.timer >= 5) {
				GameScene.releaseActor(i);
			}
		} else if (sprite.state == 0) {
			sprite.timer = sprite.timer + 1;
			final int groundOffset = GameScene.getGroundOffset(sprite);
			// Either 10 ticks or ground ends the settling state.
			if ((sprite.timer >= 10) || (groundOffset > -1)) {
				sprite.setCenterY(sprite.centerY() + groundOffset);
				sprite.state = 1;
				sprite.offset[0] = (GameScene.randomInt(40) * ((Game.frameCount % 2 == 0) ? 1 : -1));
				sprite.offset[1] = -(90 + (GameScene.randomInt(20) * ((Game.frameCount % 2 == 0) ? 1 : -1)));
			}
		}
	}

	/**
	 * Moves a sprite toward the sum of its enabled targets: bit 1 adds targetPos, bit 2 the target
	 * sprite's position and bit 4 an offset, so bits 2 and 4 together mean a point relative to
	 * another sprite. Bit 8 halts it and bit 16 runs the cycle of children[0] below.
	 */
	private static void applySteering(final Sprite sprite) {
		int newX = 0;
		int newY = 0;
		boolean moved = false;
		if (sprite.grounded && (Game.fallSpeed > sprite.speedLimit[1])) {
			sprite.setCenterY(sprite.centerY() - Game.fallSpeed);
			sprite.setCenterY(sprite.centerY() + MathUtil.toPixels(sprite.speedLimit[1] - Game.fixedOne));
		}
		// grounded is set on every call, so states that need it clear must do so again each tick.
		sprite.grounded = true;
		if ((sprite.steerFlags & 1) != 0) {
			newX += sprite.targetPos[0];
			newY += sprite.targetPos[1];
			moved = true;
		}
		if ((sprite.steerFlags & 2) != 0) {
			newX += sprite.target.x;
			newY += sprite.target.y;
			moved = true;
		}
		if ((sprite.steerFlags & 4) != 0) {
			newX += sprite.offset[0];
			newY += sprite.offset[1];
			moved = true;
		}
		// Bit 8 zeroes the velocity but keeps steering toward any target bits also set.
		if ((sprite.steerFlags & 8) != 0) {
			sprite.grounded = false;
			sprite.velocity[0] = 0;
			sprite.velocity[1] = 0;
		}
		// Bit 16 runs children[0] through the states 0→1→(3 or 6)→2→0. State 2 ends the cycle by
		// clearing steerFlags.
		if ((sprite.steerFlags & 16) != 0) {
			if (sprite.children[0].state == 0) {
				sprite.children[0].state = 1;
				sprite.children[0].setAnimation(1, GameConfig.bayDoorFrames[1], GameConfig.bayDoorFrames[1].length, false);
			} else if (sprite.children[0].state == 1) {
				if (sprite.children[0].animId == -1) {
					// On a randomInt(100) roll above 20 the bay drops its carried part (state 3);
					// otherwise it fires a kind 18 shot at tick 10 and closes at tick 30 (state
					// 6).
					if (GameScene.randomInt(100) > 20) {
						sprite.children[0].state = 3;
					} else {
						sprite.children[0].state = 6;
						sprite.children[0].hitFrame = 0;
					}
				}
			} else if (sprite.children[0].state == 6) {
				sprite.children[0].hitFrame = sprite.children[0].hitFrame + 1;
				if (sprite.children[0].hitFrame == 10) {
					GameScene.spawnShot(18, (sprite.x - Game.scrollX) + 4, (sprite.y - Game.scrollY) + 50, 0, 1, false);
				} else if (sprite.children[0].hitFrame == 30) {
					sprite.children[0].state = 2;
					sprite.children[0].setAnimation(2, GameConfig.bayDoorFrames[2], GameConfig.bayDoorFrames[2].length, false);
				}
			} else if (sprite.children[0].state == 3) {
				if (sprite.children[0].animId == -1 && GameScene.freeSlots() > 0) {
					// The child drops 5 pixels a frame. At 75 it is detached into world
					// coordinates and a fresh linked type-16 child takes its place.
					// It waits until the pool has a free slot for that child.
					sprite.children[1].y = sprite.children[1].y + 5;
					if (sprite.children[1].y >= 75) {
						sprite.children[1].attached = false;
						sprite.children[1].x = sprite.children[1].x + sprite.x;
						sprite.children[1].y = sprite.y + 75;
						final int childIndex = GameScene.spawnActor(-1, 16, 0, 0);
						sprite.children[1] = GameScene.sprites[childIndex];
						sprite.children[1].attached = true;
						sprite.children[1].x = 0;
						sprite.children[1].y = 0;
						sprite.children[0].state = 2;
						sprite.children[0].setAnimation(2, GameConfig.bayDoorFrames[2], GameConfig.bayDoorFrames[2].length, false);
					}
				}
			} else if ((sprite.children[0].state == 2) && (sprite.children[0].animId == -1)) {
				sprite.children[0].state = 0;
				sprite.steerFlags = 0;
			}
		}
		// Steering runs only when a target bit is set.
		if (moved) {
			GameScene.moveSprite(sprite, newX, newY, true, true, false);
		}
	}

	/**
	 * Accelerates a sprite toward (targetX, targetY) on the chosen axes and moves it by its
	 * velocity. Velocity is fixed point; positions are fixed point when isFixedPoint is set and
	 * whole pixels otherwise. Each axis may first get a brakeStep push and then always a friction
	 * push toward the target, clamped by applyDrag; at the target the direction is 0 and the
	 * velocity is kept.
	 */
	private static void moveSprite(final Sprite sprite, final int targetX, final int targetY, final boolean applyX, final boolean applyY, final boolean isFixedPoint) {
		final int actualX = (isFixedPoint ? MathUtil.toPixels(sprite.x) : sprite.x);
		final int actualY = (isFixedPoint ? MathUtil.toPixels(sprite.y) : sprite.y);
		if (applyX) {
			sprite.moveDir[0] = 0;
			if (actualX < targetX) {
				sprite.moveDir[0] = 1;
				if (sprite.velocity[0] < 1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[0], sprite.brakeStep[0], sprite.moveDir[0], 0);
				}
			} else if (actualX > targetX) {
				sprite.moveDir[0] = -1;
				if (sprite.velocity[0] > -1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[0], sprite.brakeStep[0], sprite.moveDir[0], 0);
				}
			}
			GameScene.applyDrag(sprite.velocity, sprite.speedLimit[0], sprite.friction[0], sprite.moveDir[0], 0);
			// Pixel positions move by the velocity converted to pixels, fixed-point ones by the
			// raw velocity.
			sprite.x = sprite.x + (isFixedPoint ? sprite.velocity[0] : MathUtil.toPixels(sprite.velocity[0]));
		}
		if (applyY) {
			sprite.moveDir[1] = 0;
			if (actualY > targetY) {
				sprite.moveDir[1] = -1;
				if (sprite.velocity[1] < -1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[1], sprite.brakeStep[1], sprite.moveDir[1], 1);
				}
			} else if (actualY < targetY) {
				sprite.moveDir[1] = 1;
				if (sprite.velocity[1] > 1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[1], sprite.brakeStep[1], sprite.moveDir[1], 1);
				}
			}
			GameScene.applyDrag(sprite.velocity, sprite.speedLimit[1], sprite.friction[1], sprite.moveDir[1], 1);
			sprite.y = sprite.y + (isFixedPoint ? sprite.velocity[1] : MathUtil.toPixels(sprite.velocity[1]));
		}
	}

	/**
	 * Adds friction times moveDirection, as fixed point, to array[axis]. A positive friction
	 * accelerates and is capped at speedLimit in that direction; a negative one slows down and
	 * stops at 0 instead of reversing. With a step of 2 and limit 5, a speed of 0 goes 2, 4, 5, 5;
	 * direction 0 changes nothing.
	 */
	private static void applyDrag(final int array[], final int speedLimit, final int friction, final byte moveDirection, final int axis) {
		array[axis] += moveDirection * MathUtil.mulFixed(friction, Game.fixedOne);
		final int limit = speedLimit * moveDirection;
		if (moveDirection < 0) {
			if ((friction < 0) && (array[axis] > 0)) {
				array[axis] = 0;
			} else if ((friction > 0) && (array[axis] < limit)) {
				array[axis] = limit;
			}
		} else if (moveDirection > 0) {
			if ((friction < 0) && (array[axis] < 0)) {
				array[axis] = 0;
			} else if ((friction > 0) && (array[axis] > limit)) {
				array[axis] = limit;
			}
		}
	}

	/**
	 * Delays the actor's next decision by 5 frames plus a randomInt(10) roll.
	 */
	private static void resetCooldown(final int count) {
		final Sprite sprite = GameScene.sprites[count];
		sprite.nextActionFrame = ((Game.frameCount + 0) + GameScene.randomInt(10)) + 5;
	}

	/**
	 * Strikes every overlapping actor that can be hit: a kind 14 not dying, a kind 17 still
	 * waiting to be freed, or a kind 0 outside its death animations with a timer other than -1.
	 * The negative damage marks a melee hit; the last slot struck, or -1, is returned.
	 */
	private static int meleeStrike() {
		int bulletIndex = -1;
		for (int i = 0; i < 25; i++) {
			final Sprite sprite = GameScene.sprites[i];
			if (sprite.active) {
				boolean validBullet = false;
				if (sprite.kind == 14) {
					validBullet = sprite.animId != 3;
				} else if (sprite.kind == 17) {
					validBullet = sprite.state == 0;
				} else if ((sprite.kind == 0) && ((sprite.animId != 2) && (sprite.animId != 8)) && (sprite.timer != -1)) {
					validBullet = true;
				}
				if (validBullet && (GameScene.findOverlappingPart(sprite, GameScene.player) != -1)) {
					GameScene.damageSprite(i, -15);
					bulletIndex = i;
				}
			}
		}

		return bulletIndex;
	}

	/**
	 * Throws for a bound of zero or less. A power of two scales nextInt() by the bound and keeps
	 * the upper bits; any other bound takes nextInt() modulo the bound and draws again while bits
	 * - val + (bound - 1) is negative.
	 */
	private static int randomInt(final int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("n must be positive");
		} else if ((bound & -bound) == bound) {
			return (int) (((long) bound * GameScene.random.nextInt()) >> 31);
		} else {
			int bits;
			int val;
			do {
				bits = GameScene.random.nextInt();
				val = bits % bound;
			} while ((((bits - val) + (bound - 1))) < 0);
			return val;
		}
	}

	/**
	 * Applies damage to the low byte of health, leaving the upper bits, the part health of
	 * compound actors, untouched. Negative damage from melee is added, so -15 also removes 15. At
	 * 0 or below the kill scores 50 for melee or killScores[kind] otherwise, and defeatActor runs.
	 */
	private static void damageSprite(final int i, int dmg) {
		final Sprite sprite = GameScene.sprites[i];
		// health is kept in the low byte
		int health = (sprite.health) & 255;
		health = (dmg < 0 ? health + dmg : health - dmg);
		// Only the low byte is replaced: health 0x1400 + 20 hit for 8 becomes 0x1400 + 12.
		sprite.health = (sprite.health & -256);
		sprite.health = (sprite.health | (health & 255));
		if (health <= 0) {
			GameScene.score += (dmg < 0 ? 50 : GameConfig.killScores[sprite.kind]);
			GameScene.defeatActor(i);
		}
	}

	/**
	 * Switches an actor into its defeated behaviour by kind and drops its reward. Kinds 23, 25 and
	 * 26 drop item 27, kinds 5, 6, 7, 15 and 16 drop their own dropItem, and only those kinds play
	 * sound 1 here. Soldiers choose one of two death animations and may spawn another soldier at
	 * the same place.
	 */
	private static void defeatActor(final int i) {
		final Sprite sprite = GameScene.sprites[i];
		final Object n = null;
		if (sprite.kind == 6) {
			sprite.state = 0;
			sprite.velocity[0] = 1;
		} else if (sprite.kind == 7) {
			sprite.state = 0;
			sprite.velocity[0] = 1;
		} else if (sprite.kind == 10) {
			sprite.velocity[0] = 1;
		} else if ((sprite.kind == 15) || (sprite.kind == 5)) {
			sprite.state = 0;
			sprite.grounded = true;
		} else if (sprite.kind == 14) {
			sprite.velocity[0] = 1;
			sprite.setAnimation(3, StageData.alienDeathFrames, StageData.alienDeathFrames.length, false);
		} else if (sprite.kind == 0) {
			sprite.animId = -1;
			// A soldier with timer 1 plays the chain death; variant 3 spawns another soldier with
			// timer 1 and defeats it at once.
			if (sprite.timer == 1) {
				final int kind = GameScene.soldierVariant(sprite.flags);
				sprite.setAnimation(8, StageData.soldierChainDeathFrames, -kind, false);
				if (kind == 3) {
					final int chainIndex = GameScene.spawnActor(-1, 0, sprite.x, sprite.y);
					if (chainIndex != -1) {
						final Sprite chained = GameScene.sprites[chainIndex];
						chained.timer = 1;
						GameScene.defeatActor(chainIndex);
					}
				}
				Sound.play(10);
			} else {
				// The plain death spawns and defeats another soldier for variant 3, or spawns a
				// live kind 13 soldier for variant 2.
				final int kind = GameScene.soldierVariant(sprite.flags);
				sprite.setAnimation(2, StageData.soldierDeathFrames, -kind, false);
				if (kind == 3) {
					final int chainIndex = GameScene.spawnActor(-1, 0, sprite.x, sprite.y);
					if (chainIndex != -1) {
						GameScene.defeatActor(chainIndex);
					}
				} else if (kind == 2) {
					GameScene.spawnActor(-1, 13, sprite.x, sprite.y);
					final int n4 = 0;
				}
				Sound.play(10);
			}
		} else if (sprite.kind == 17) {
			// Freeing counts only from state 0, so a prisoner is counted once.
			if (sprite.state == 0) {
				sprite.state = 1;
				++GameScene.prisonersFreed;
				sprite.setAnimation(1, StageData.prisonerFreedFrames, StageData.prisonerFreedFrames.length, false);
				Sound.play(11);
			}
		} else if (sprite.kind == 16) {
			sprite.state = 2;
		} else if (sprite.kind == 23) {
			sprite.state = 3;
		} else if (sprite.kind == 25) {
			sprite.state = 13;
			sprite.timer = 0;
		} else if (sprite.kind == 26) {
			sprite.state = 33;
			sprite.frames[0] = 4;
			sprite.frames[1] = 5;
			sprite.frames[2] = 6;
			sprite.frames[3] = 7;
		}
		switch (sprite.kind) {
			case 23:
			case 25:
			case 26:
				GameScene.spawnPickup(27, 0, sprite.centerX(), sprite.centerY());
				break;
			case 5:
			case 6:
			case 7:
			case 15:
			case 16:
				GameScene.spawnPickup(sprite.dropItem, 0, sprite.centerX(), sprite.centerY());
				break;
			default:
				return;
		}
		Sound.play(1);
	}

	/**
	 * This only counts while not invulnerable, flags[1] is off and deathTicks is -1. Dropping
	 * below zero clamps to 0 and sets deathTicks, so later calls do nothing.
	 */
	public static void hurtPlayer(final int n) {
		if (((!GameScene.isInvulnerable) && (!Game.flags[1])) && (GameScene.deathTicks == -1)) {
			GameScene.playerHealth -= n;
			if (GameScene.playerHealth < 0) {
				GameScene.playerHealth = 0;
				GameScene.deathTicks = 1;
				// With gameMode 0 the death action plays through playerDeathFrames; updatePlayer2
				// then waits 20 more ticks.
				if (GameScene.gameMode == 0) {
					GameScene.actionMode = 7;
					GameScene.actionFrame = 0;
					GameScene.actionLength = StageData.playerDeathFrames.length;
				}
				Sound.play(2);
			} else if (GameScene.gameMode == 0) {
				GameScene.actionMode = 6;
				GameScene.actionFrame = 0;
				GameScene.actionLength = StageData.playerHurtFrames.length;
				GameScene.burstTick = 0;
				GameScene.lastShotFrame = 0;
			}
		}
	}

	/**
	 * State 4 is final. With no life left it starts a 3000 countdown; otherwise one life is spent
	 * and the state goes to 5.
	 */
	private static void updateLivesState() {
		if (GameScene.gameState == 4) {
			return;
		}

		if (Game.livesLeft == 0) {
			Game.timers[3] = 3000;
			GameScene.gameState = 4;
		} else {
			Game.livesLeft--;
			GameScene.gameState = 5;
		}
	}

	/**
	 * Turns the actor toward the player only when their boxes do not overlap horizontally;
	 * overlapping leaves the facing as it is.
	 */
	private static void updateFacing(final int i) {
		final Sprite sprite = GameScene.sprites[i];
		boolean newState = false;
		if (sprite.x > (GameScene.player.x + GameScene.player.getWidth())) {
			newState = true;
		} else if ((sprite.x + sprite.getWidth()) < GameScene.player.x) {
			newState = false;
		} else {
			return;
		}
		sprite.facingLeft = newState;
	}

	/**
	 * Map entries are consumed in order. nextEntry is the first entry not yet spawned.
	 * Coordinates are in 16-pixel tiles, so entryColumns 10 is x 160. With no group selected, any
	 * entry left of the screen's right edge spawns. Once a group is selected, only that group's
	 * entries spawn.
	 */
	private static void spawnFromMap() {

		if (GameScene.entryCount == 0)
			return;

		// search ends the scan; foundAll stays true while only already spawned entries have been
		// seen.
		boolean search = true;
		boolean foundAll = true;
		int i = nextEntry;
		if (i < entrySpawned.length) {
			while (search) {
				if (!entrySpawned[i]) {
					foundAll = false;
					int cx = entryColumns[i] * 16;
					int cy = entryRows[i] * 16;

					boolean flag = false;

					// On landscape screens with musicEnabled, stage index 5 uses the screen height
					// as the visible width while the camera is within 100 pixels of the start.
					int visibleWidth = GameCanvas.screenWidth;
					if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
						if (GameConfig.musicEnabled) {
							if (Game.scrollX <= 100) {
								if (levelIndex == 5) {
									visibleWidth = GameCanvas.screenHeight;
								}
							}
						}
					}

					if ((selectedIndex != -1) || (cx < (Game.scrollX + visibleWidth))) {
						flag = true;
					}

					if (flag) {
						if (selectedIndex != -1) {
							// A group entry waits until timers[5] reaches entrySeconds*1000. It
							// also waits while more actors are active than entryActorCaps allows.
							if ((entryGroups[i] - 1) == selectedIndex) {
								final int timeLimit = entrySeconds[i] * 1000;
								if (timeLimit <= Game.timers[5]) {
									final int actorCap = entryActorCaps[i];
									if (GameScene.activeActorCount > actorCap) {
										flag = false;
									}
								} else {
									flag = false;
								}
							} else {
								// An entry from another group ends the scan and sets groupSpawned,
								// which marks the current group as fully spawned.
								flag = false;
								groupSpawned = true;
								search = false;
							}
						}
					}

					if (flag) {
						final int enemyIndex = entryGroups[i] - 1;
						// A scrollLockX of -1 or -2 means no group is active. Entering a group
						// records its x and the camera position.
						if (((scrollLockX == -1) || (scrollLockX == -2)) && (enemyIndex != -1)) {
							scrollLockX = cx;
							selectedIndex = enemyIndex;
							groupSpawned = false;
							Game.minScrollX = Game.scrollX;
						}

						// The actor is spawned first and then moved to the edge given by
						// entryFromRight.
						final int idx = GameScene.spawnActor(i, entryKinds[i], cx, cy);
						if (idx != -1) {
							final Sprite spawnedEnemy = GameScene.sprites[idx];
							final int enemyWidth = spawnedEnemy.getSpawnOffset();
							if (entryFromRight[i]) {
								// The spawn is placed just past the screen edge on the side given
								// by entryFromRight, facing inward.
								spawnedEnemy.x = ((Game.scrollX + visibleWidth) + enemyWidth);
								spawnedEnemy.facingLeft = true;
							} else {
								spawnedEnemy.x = (Game.scrollX - enemyWidth);
								spawnedEnemy.facingLeft = false;
							}
							// The spawn is lifted a tile at a time while any of three points 16
							// pixels above its centre, at -16, 0 and +16, is a wall tile.
							while (((GameScene.getTileAt(spawnedEnemy.centerX(), spawnedEnemy.centerY() - 16) | GameScene.getTileAt(spawnedEnemy.centerX() - 16, spawnedEnemy.centerY() - 16) | GameScene.getTileAt(spawnedEnemy.centerX() + 16, spawnedEnemy.centerY() - 16)) & 4096) != 0) {
								spawnedEnemy.y -= 16;
							}
							entrySpawned[i] = true;
							// animSpeed keeps the group number on the spawned actor.
							spawnedEnemy.animSpeed = enemyIndex;
							// nextEntry advances only when the lowest pending entry spawns, or
							// across a leading run of already spawned ones.
							if (i == nextEntry)
								nextEntry += 1;
						}
					} else {
						// A waiting entry outside the selected group stops the scan; only waiting
						// entries of that group let it continue.
						if ((entryGroups[i] - 1) != selectedIndex) {
							search = false;
						}
					}
				} else if (foundAll) {
					// Already spawned entries at the front move nextEntry forward past them.
					nextEntry += 1;
				}
				i++;
				// The scan stops at the last entry.
				if (i == GameScene.entryCount) {
					search = false;
				}
			}
		} else if ((scrollLockX != -1) && (scrollLockX != -2)) {
			// With every entry consumed and a group still locked, the group counts as fully
			// spawned.
			groupSpawned = true;
		}
	}

	/**
	 * Draws each active block with no draw delay.
	 */
	private static final void drawBlocks(final Graphics g) {
		for (int i = 0; i < GameScene.blockCount; i++) {
			final Sprite sprite = GameScene.blocks[i];
			if (sprite.active) {
				sprite.drawDelay = 0;
				sprite.draw(g);
			}
		}
	}

	/**
	 * Runs each active block. Shootable blocks (flag 8) lose health to the player's shots and, at
	 * 0, score 500 and record hitFrame. A destroyed block then scatters debris, shakes the screen
	 * once at 4 frames, may remove a linked actor, and disappears 8 frames after the kill.
	 */
	private static void updateEntities() {
		for (int i = 0; i < GameScene.blockCount; i++) {
			final Sprite sprite = GameScene.blocks[i];
			if (sprite.active) {
				sprite.x = sprite.x;
				sprite.y = sprite.y;
				// Bit 8 of blockFlags makes the entity hittable. A hitFrame of -1 means it has not
				// been destroyed.
				if (((GameScene.blockFlags[i] & 8) != 0) && (sprite.hitFrame == -1)) {
					// Blocks use type 3, so the shot that hits them stays live.
					final int hitIndex = GameScene.interactWithSprite(sprite, 3);
					if (hitIndex != -1) {
						final Sprite attacker = GameScene.shotPool[hitIndex];
						sprite.health -= GameConfig.shotDamageByKind[attacker.kind];
						if (sprite.health <= 0) {
							GameScene.score += 500;
							sprite.hitFrame = Game.frameCount;
						}
					}
				}
				if (sprite.hitFrame != -1) {
					// velocity[0] of a block, -1 by default, holds the slot of a linked actor that
					// is removed when its velocity[1] lies less than 20 frames back.
					if (sprite.velocity[0] != -1) {
						final Sprite linkedSprite = GameScene.sprites[sprite.velocity[0]];
						if ((Game.frameCount - linkedSprite.velocity[1]) < 20) {
							linkedSprite.active = false;
							GameScene.activeActorCount--;
						}
					}
					final int width = sprite.getWidth();
					final int elapsed = Game.frameCount - sprite.hitFrame;
					// The entity disappears 8 frames after the kill. The one-time flash at frame 4
					// is gated by blastPending.
					if ((elapsed >= 8) && sprite.active) {
						sprite.active = false;
					} else if ((Game.frameCount - elapsed) < 3) {
						for (int j = 0; j < 4; j++) {
							GameScene.spawnDebris((sprite.centerX() + GameScene.randomInt(width)), sprite.centerY() + GameScene.randomInt(sprite.getHeight()));
						}
					} else if ((elapsed >= 4) && sprite.blastPending) {
						sprite.blastPending = false;
						Sound.play(1);
						GameScene.startShake();
						for (int j = 0; j < 4; j++) {
							GameScene.spawnDebris((sprite.centerX() + GameScene.randomInt(width)), sprite.centerY() + GameScene.randomInt(sprite.getHeight()));
						}
					} else if (elapsed < 8) {
						for (int j = 0; j < 4; j++) {
							GameScene.spawnDebris((sprite.centerX() + GameScene.randomInt(width)), sprite.centerY() + GameScene.randomInt(sprite.getHeight()));
						}
					}
				}
			}
		}
	}

	/**
	 * Creates one sprite per block record from the stage sprite sets, id 30 plus its sprite
	 * number, at its tile position times 16, alive and not yet hit. loadStep 15 calls it after
	 * loadLevel has filled the block arrays; a column stored as byte -56 becomes 200 and x 3200.
	 */
	private static void initEntities() {
		if (GameScene.blockCount != 0) {
			GameScene.blocks = new Sprite[GameScene.blockCount];
			for (int i = 0; i < GameScene.blockCount; i++) {
				GameScene.blocks[i] = new Sprite(30 + GameScene.blockSprites[i]);
				GameScene.blocks[i].blastPending = true;
				GameScene.blocks[i].hitFrame = -1;
				GameScene.blocks[i].timer = -1;
				GameScene.blocks[i].active = true;
				GameScene.blocks[i].x = ((GameScene.blockColumns[i] & 255) << 4);
				GameScene.blocks[i].y = (GameScene.blockRows[i] << 4);
				GameScene.blocks[i].velocity[0] = -1;
				GameScene.blocks[i].kind = GameScene.blockSprites[i];
			}
		}
	}

	/**
	 * Spawning stays blocked while a group is still spawning, or while any actor other than type
	 * 17 remains. Otherwise the group is cleared, and nextGroupFrame is set 20 frames ahead, or to -1
	 * when no entries remain.
	 */
	private static final void updateSpawnState() {
		boolean mayNotSpawn = false;
		// Until the group is fully spawned nothing may be released.
		if (!groupSpawned) {
			mayNotSpawn = true;
			GameScene.nextGroupFrame = -1;
		} else if (GameScene.activeActorCount != 0) {
			// Any active actor other than kind 17 keeps the group in place.
			for (int i = 0; i < 25; i++) {
				final Sprite sprite = GameScene.sprites[i];
				if (sprite.active && (sprite.kind != 17)) {
					mayNotSpawn = true;
					GameScene.nextGroupFrame = -1;
				}
			}
		}

		if (!mayNotSpawn) {
			// The lock ends only when a group was active: it goes to -2, which tick turns back
			// into -1 one frame later, and the group selection is cleared.
			if (scrollLockX != -1) {
				GameScene.nextGroupFrame = ((nextEntry != entrySpawned.length) ? (Game.frameCount + 20) : -1);
				GameScene.scrollLockX = -2;
				GameScene.selectedIndex = -1;
			}
		}
	}
	private static int auxCounter;
	private static int auxTimer;
	private static int restartFlag;
	private static int startValue;
	private static byte[] eventData;
	private static byte[] stateBytes;
	private static Sprite[] spareSprites;
	/**
	 * Set by finishStage when the stage-clear countdown starts.
	 */
	public static boolean stageCleared;
	/**
	 * Last frame of the current shake.
	 */
	private static int shakeEndTime;
	/**
	 * Index into GameConfig.shakeStrength used by updateShake.
	 */
	private static int shakeLevel;
	public static int stageMode;
	public static boolean extraFlag;
	/**
	 * Slot of the prisoner drawn on the results panel, -1 until drawn.
	 */
	public static int resultPrisonerIndex = -1;
	/**
	 * Slot of the item drawn on the results panel, -1 until drawn.
	 */
	public static int resultItemIndex = -1;

	/** 绘制过关结算面板：按时间依次显示得分、击杀、道具与合计 */
	private static final void drawResults(Graphics graphics) {
		// Rows appear by Game.timers[6]: the player at once and the score after 500, then, with
		// prisoners, their icon at 1000 and value at 1500, then the item row and finally the
		// total, each row 1000 after the previous and its value 500 later. With prisoners the
		// total appears at 3000, when updateState starts accepting the key.
		int elapsed = Game.timers[6];
		int boxWidth = GameCanvas.screenWidth / 5 * 4;
		int boxHeight = GameCanvas.screenHeight / 5 * 4;
		// The box is four fifths of the screen and centred: a 176 by 208 screen gives 140 by 164
		// at 18, 22, with rows 32 pixels high.
		int boxX = GameCanvas.screenWidth - boxWidth >> 1;
		int boxY = GameCanvas.screenHeight - boxHeight >> 1;
		int rowHeight = boxHeight / 5;
		int iconX = boxX + 5 + (boxWidth >> 2);
		int firstRowY;
		int iconY = (firstRowY = boxY + rowHeight + 0) + rowHeight / 2;
		int valueX = boxX + boxWidth - boxWidth / 2;
		int topY = boxY;
		int textY = boxY + rowHeight;
		int row = 1;
		graphics.setColor(2236962);
		graphics.fillRect(boxX + 2, boxY + 2, boxWidth, boxHeight);
		graphics.setColor(5596757);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(2245666);
		graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
		graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
		// A non-negative index keeps this from running again. The last enemy slot is hidden before
		// spawnActor and shown again once its animation is set.
		if (resultPrisonerIndex < 0 && prisonerCount > 0) {
			// The sample prisoner is spawned once and reused, with the last actor slot hidden
			// while it is set up.
			sprites[sprites.length - 1].visible = false;
			resultPrisonerIndex = spawnActor(0, 17, 0, 0);
			sprites[sprites.length - 1].setAnimation(0, StageData.kind17Frames, StageData.kind17Frames.length, false);
			sprites[sprites.length - 1].visible = true;
		}
		// This runs only once per results screen. pickupPool[0] is hidden before the result item is
		// added.
		if (resultItemIndex < 0) {
			pickupPool[0].visible = false;
			resultItemIndex = spawnPickup(27, 0, 0, 0);
		}
		if (elapsed > 0) {
			player.frame = StageData.playerStandFrames[0];
			player.setX(iconX);
			player.setY(iconY);
			player.paint(graphics);
			if (elapsed > 500) {
				Game.drawText(graphics, Game.formatNumber(score, 6), valueX, textY);
				textY += rowHeight;
			}
			player.update();
			iconY += rowHeight;
		}
		if (resultPrisonerIndex > -1 && elapsed > 1000) {
			sprites[resultPrisonerIndex].paintAt(graphics, iconX, iconY);
			if (elapsed > 1500) {
				Game.drawText(graphics, Game.formatNumber(prisonersFreed * GameConfig.rescueScores[Game.difficulty], 6), valueX, textY);
				textY += rowHeight;
			}
			sprites[resultPrisonerIndex].update();
			iconY += rowHeight;
			row++;
		}
		if (elapsed > 1000 * row) {
			if (resultItemIndex != -1) {
				pickupPool[resultItemIndex].paintAt(graphics, iconX, iconY);
				pickupPool[resultItemIndex].update();
			}
			if (elapsed > 1000 * row + 500) {
				Game.drawText(graphics, Game.formatNumber(bossItems * 500, 6), valueX, textY);
				textY += rowHeight;
			}
			row++;
		}
		if (elapsed > 1000 * row) {
			Game.drawText(graphics, Game.getText(11), iconX - (Game.textWidth(Game.getText(11)) >> 1) - 0, textY);
			if (elapsed > 1000 * row + 500) {
				// The total matches the sum updateState stores as totalScore when the key is
				// pressed.
				Game.drawText(graphics, Game.formatNumber(score + bossItems * 500 + prisonersFreed * GameConfig.rescueScores[Game.difficulty], 6), valueX, textY);
				// 提示文字闪烁
				if (System.currentTimeMillis() % 1000L < 500L) {
					Game.drawText(graphics, Game.getText(10), (GameCanvas.screenWidth - Game.textWidth(Game.getText(10))) / 2, boxY + boxHeight - 0);
				}
			}
		}
	}

	/**
	 * Starts the stage-clear countdown: state 9 with 3000 on Game.timers[3]; tick moves on to the
	 * results when it reaches 0.
	 */
	public static final void finishStage() {
		gameState = 9;
		Game.timers[3] = 3000;
		stageCleared = true;
		Sound.play(0);
	}

	/** 开始屏幕震动 */
	private static final void startShake() {
		// A shake already running is not restarted or extended.
		if (shaking) {
			return;
		}
		shaking = true;
		// The shake runs while frameCount is at most shakeEndTime, ten frames counting this one.
		shakeEndTime = Game.frameCount + 10;
		shakeEndTime--;
		baseTranslateX = 0;
		baseTranslateY = 0;
	}

	/** 更新屏幕震动偏移，到时间后结束 */
	private static final void updateShake() {
		if (shakeEndTime >= Game.frameCount) {
			// The offsets are drawn anew each frame from shakeStrength for the current level.
			baseTranslateX = -randomInt(GameConfig.shakeStrength[shakeLevel]);
			baseTranslateY = -randomInt(GameConfig.shakeStrength[shakeLevel]);
			return;
		}
		// When the time is up the shake ends and paint stops translating.
		shaking = false;
	}

	/** 分步加载关卡资源，每步推进加载进度并刷新画面 */
	public static final void loadStep() {
		// Each call runs one load stage, and stages 6 to 13 call loadPhaseSprites eight times in all.
		switch (Game.loadStep) {
			// Step 3 fixes the stage index and parameters before anything else reads levelIndex.
			case 3:
				levelIndex = Game.level - 1;
				restartFlag = 0;
				loadStageParams();
				initLayout();
				break;
			case 4:
				// Column 0 of the stage layout names the tile sheet.
				tileSheet = ResourceLoader.loadSplitImage(new StringBuffer().append(StageData.stageNames[StageData.stageLayouts[levelIndex][0]]).append(".png").toString(), null);
				break;
			case 5:
				// The strip images load before the map, because loadLevel places the strips by
				// their heights.
				loadLevelImages();
				loadLevel();
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				loadPhaseSprites();
				break;
			case 14:
				{
					gameState = 0;
					// The value is divided by 100 after percentOf, so fractional parts are dropped.
					jumpSpeed = percentOf(1000) / 100;
					// Game's flags[1], which blocks damage in hurtPlayer, is cleared before play.
					Game.flags[1] = false;
					Sound.stop();
					break;
				}
			case 15:
				// With restartFlag 0, set in step 3, a new player sprite is built with three
				// parts.
				if (restartFlag == 0) {
					player = new Sprite(2);
					player.active = true;
					player.layer = 8;
					player.frames = new byte[3];
					player.frames[0] = 0;
					player.frames[1] = 2;
					player.frames[2] = 3;
				}
				// Entries are re-armed here as well as in resetLevel.
				for (int index = 0; index < entryCount; index++) {
					entrySpawned[index] = false;
				}
				// The sprite pools are rebuilt with fixed sizes: 25 sprites, 10 shotPool, 20 particlePool
				// and 4 pickupPool.
				sprites = new Sprite[25];
				// Rebuilding the pools forgets every actor, so the count restarts at 0.
				activeActorCount = 0;
				for (int index = 0; index < 25; index++) {
					sprites[index] = new Sprite(8);
					sprites[index].reset();
					sprites[index].visible = false;
				}
				shotPool = new Sprite[10];
				for (int index = 0; index < 10; index++) {
					shotPool[index] = new Sprite(15);
					// Shots keep fixed-point positions; updateShots and spawnOwnedShot rely on it.
					shotPool[index].fixedPoint = true;
					shotPool[index].visible = false;
				}
				particlePool = new Sprite[20];
				for (int index = 0; index < 20; index++) {
					particlePool[index] = new Sprite(16);
				}
				// initEntities needs the block arrays loadLevel filled in step 5.
				initEntities();
				// The results panel spawns its sample prisoner and item afresh.
				resultPrisonerIndex = -1;
				resultItemIndex = -1;
				pickupPool = new Sprite[4];
				for (int index = 0; index < 4; index++) {
					pickupPool[index] = new Sprite(14);
					pickupPool[index].visible = false;
				}
				break;
			default:
				break;
		}
		// Each call adds 6 to the load progress and repaints, so the bar moves once per step.
		Game.loadProgress += 6;
		Game.gameScreen.repaint();
		Game.gameScreen.serviceRepaints();
	}

	/** 在指定位置生成一个随机类型、随机方向与速度的特效 */
	private static final void spawnDebris(int x, int y) {
		int kind;
		int type;
		switch (kind = randomInt(8)) {
			case 0:
			case 1:
			case 2:
			case 3:
				type = 0;
				kind = type;
				break;
			case 4:
				type = 2;
				kind = type;
				break;
			case 5:
				type = 7;
				kind = type;
				break;
			case 6:
			case 7:
				type = 1;
				kind = type;
				break;
			default:
				break;
		}
		boolean flip = true;
		if (randomInt(2) == 0) {
			flip = false;
		}
		// If randomInt(n) returns 0 to n−1, each velocity component falls in −3..1.
		int dx = randomInt(5) - 3;
		int dy = randomInt(5) - 3;
		int slot = emitParticle(kind, x, y, true);
		Sprite effect;
		(effect = particlePool[slot]).facingLeft = flip;
		effect.velocity[0] = dx;
		effect.velocity[1] = dy;
	}

	/** 根据游戏状态绘制提示文字 */
	private static final void drawMessage(Graphics graphics) {
		int y = GameCanvas.screenHeight / 3;
		int textId;
		switch (gameState) {
			case 0:
				if (Game.frameCount < 15) {
					textId = 14;
					break;
				}
				if (Game.timers[1] != 0) {
					textId = 15;
					break;
				}
				return;
			case 4:
				textId = 16;
				break;
			case 5:
				{
					int line = 0;
					Game.drawCentered(graphics, Game.getText(20), GameCanvas.screenWidth >> 1, y);
					MenuScreen.drawSoftKey(graphics, true);
					MenuScreen.drawSoftKey(graphics, false);
					return;
				}
			case 9:
				textId = 15;
				break;
			default:
				return;
		}
		String[] lines = Game.wrapText(Game.getText(textId), GameCanvas.screenWidth - 2, null);
		for (int line = 0; line < lines.length; line++) {
			Game.drawCentered(graphics, lines[line], GameCanvas.screenWidth >> 1, y);
			y += Game.fontHeight * 3 / 2;
		}
	}

	private static final boolean mapHasKind(int flag) {
		for (int index = 0; index < entryCount; index++) {
			if (flag == entryKinds[index]) {
				return true;
			}
		}
		return false;
	}

	private static final int topMargin() {
		return 0;
	}

	private static final int bottomMargin() {
		return 0;
	}

	public static final void updateScrollLimit() {
		maxScrollX = (mapCols - 2) * 16 - GameCanvas.screenWidth;
	}
}
