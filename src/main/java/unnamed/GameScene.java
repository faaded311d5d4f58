package unnamed;

import com.iplay.ms3.MetalSlug3;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one scene exists at a time. The constructor releases whatever a
 * previous scene left loaded before allocating anything.
 */
public final class GameScene
   {
    /**
     * This flag is toggled by the idle timer at the end of updatePlayer and cleared when the idle
     * pose resets.
     */
    public static boolean levelComplete = false;

    public static long lastStateChange;

    public static int ammoCount;

    public static int[] playerStats = new int[25];

    public static int fireCooldown;

    public static int score;

    public static int lives2;

    public static final int[] buttonTimers = {0,0,0,0};

    public static int gameState;

    public static int ammoCount2;

    public static int ammoFilled;

    public static int wave;

    public static int keyCount;

    public static boolean atCheckpoint;

    public static int climbState;

    public static boolean stateFlag;

    public static int damageTimer;

    public static int actionMode;

    public static int frameCounter;

    public static int ammo;

    public static int animFrame2;

    public static int animEnabled;

    public static int animLength;

    public static Sprite player;

    public static Sprite[] sprites;

    public static int activeActorCount;

    public static boolean[] tileBlocked;

    public static int cameraLock = 0;

    public static int selectedIndex = -1;

    private static boolean gameOver = false;

    public static int lastKey = -1;

    public static int bonusIndex = -1;

    private static final Random random = new Random();

    private static Image backdropImage;

    private static char[] charBuffer;

    private static int aimAngle;

    private static Sprite[] blocks;

    private static Sprite[] enemies;

    private static Sprite[] activeEnemies;

    private static Sprite[] effects;

    private static int barY;

    private static int boardX;

    private static int keyCount2;

    private static int gameOverFlag;

    private static int lives;

    public static int animFrame;

    private static int eventCounter;

    private static int scrollX;

    private static int scrollY;

    private static int loopCounter;

    private static int phase;

    private static int cameraMinY;

    public static int cameraY2;

    private static int cameraY;

    private static int cameraY3;

    private static int cameraX;

    private static int lastFrame;

    private static int groundY;

    private static int visibleRows;

    private static int maxScrollX;

    private static int scrollLimit;

    private static int comboCount;

    private static int hudAlpha;

    private static int jumpSpeed;

    private static int playerLeftBound;

    private static int spawnTickA;

    private static int spawnTickB;

    private static int startY;

    private static int bulletsLeft;

    private static int boundaryX;

    private static int bonusScore;

    private static int energy;

    private static int spawnX;

    private static int spawnY;

    private static int spawnTimer;

    private static int spawnInterval;

    private static int spawnCount;

    private static int moveStep;

    private static boolean initialized = false;

    private static int levelTimer;

    private static int checkpointIndex;

    private static int levelIndex;

    private static Image spriteSheet;

    private static Image overlayImage;

    private static Image bottomStrip;

    private static int overlayWidth;

    private static int bottomImageWidth;

    private static int topImageHeight;

    private static boolean flipBottomImage;

    private static short[] tileMap;

    private static int flagCount;

    private static byte[] tileData;

    private static short[] frameTiles;

    private static short[] deltas;

    private static byte[] animFrames;

    private static byte[] frameBuffer;

    private static byte[] animData;

    private static boolean[] activeFlags;

    private static byte[] animLengths;

    private static int enemyCount;

    private static byte[] entityTypeIds;

    private static byte[] animSpeeds;

    private static byte[] animTimers;

    private static byte[] enemyFlags;

    private static int baseTranslateX = 0;

    private static int baseTranslateY = 0;

    /**
     * Each array is walked downward from a fixed last index (3, enemyCount - 1, 19, 9 and 24), so
     * every array must hold a non-null element at each of those indices. Any exception ends the
     * whole release at that point and skips every later step, including Game.freeResources.
     */
    public static final void releaseResources() {
        try {
            int i;

            if (effects != null) {
                for (int index = 3; index >= 0; --index) {
                    effects[index].release();
                    effects[index] = null;
                }
                effects = null;
            }

            if (blocks != null) {
                i = enemyCount - 1;
                while (i >= 0) {
                    blocks[i].release();
                    blocks[i] = null;
                    --i;
                }
                blocks = null;
            }

            if (enemies != null) {
                i = 19;
                while (i >= 0) {
                    enemies[i].release();
                    enemies[i] = null;
                    --i;
                }
                enemies = null;
            }

            if (activeEnemies != null) {
                for (int index = 9; index >= 0; --index) {
                    activeEnemies[index].release();
                    activeEnemies[index] = null;
                }
                activeEnemies = null;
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

            // This covers slots 30 through 36, the range loadPhaseSprites fills from a stage's
            // extra sprite names, so at most seven of those names are released here.
            for (int index = 6; index >= 0; --index) {
                Sprite.unload(30 + index);
            }

            Sprite.unload(13);
            Sprite.unload(8);
            Sprite.unload(2);
            Sprite.unload(15);

            enemyFlags = null;
            animTimers = null;
            animSpeeds = null;
            entityTypeIds = null;
            animLengths = null;
            activeFlags = null;
            tileBlocked = null;
            animData = null;
            frameBuffer = null;
            animFrames = null;
            deltas = null;
            frameTiles = null;
            tileData = null;
            tileMap = null;
            spriteSheet = null;
            bottomStrip = null;
            overlayImage = null;

            if (player != null) {
                player.release();
                player = null;
            }

            // This runs last, after the scene has dropped its own sprites and tables.
            Game.freeResources();
        } catch (Exception ignored) {
        }
    }

    private static final void loadLevelImages() {
        short layer;
        int phaseTotal;

        int mapIndex = levelIndex;

        // Column 2 names the top image. A value of -1 means there is none, which leaves its width
        // and height at 0.
        if ((layer = StageData.stageLayouts[mapIndex][2]) != -1) {
            overlayImage = ResourceLoader.loadSplitImage(StageData.stageNames[layer] + ".png", null);
            overlayWidth = overlayImage.getWidth();
            phaseTotal = overlayImage.getHeight();
        } else {
            overlayWidth = 0;
            phaseTotal = 0;
        }

        topImageHeight = phaseTotal;

        mapIndex = levelIndex;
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
            bottomImageWidth = 0;
        }

        // This is the vertical camera base: screen height minus the top image height minus 32,
        // plus 4. A 208-pixel screen with a 64-pixel top image gives 116. updatePlayer restores
        // the same value when the scroll reaches cameraY2, so both places must change together.
        cameraY3 = Device.screenHeight - topImageHeight - 32 + 4;
    }

    /**
     * Each call does only the work for the current Game.loadStep, which spreads loading over
     * several calls. Steps outside 6 to 13 do nothing.
     */
    private static final void loadPhaseSprites() {
        // An IOException from any load ends the current step silently, and sprites after the
        // failing one in that step stay unloaded.
        try {
            Canvas canvas;

            // The player sprite is loaded only in phase 0.
            if (Game.loadStep == 6 && phase == 0) {
                Game.loadSprite(2, "allen", true, 79, 105);
            }

            if (Game.loadStep == 7) {
                if (containsSlot(0) || containsSlot(1) || containsSlot(2) || containsSlot(3) || containsSlot(26)) {
                    Game.loadSprite(8, "soldier", true, 64, 85);
                    Game.loadSprite(13, "bazooka", true, 64, 85);
                }

                // The repaint is forced here so the screen updates between load steps before
                // control returns.
                canvas = (Canvas) MetalSlug3.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }

            if (Game.loadStep == 8) {
                // Extra sprites go to slots 30 upward in row order. The row must contain a -1;
                // otherwise reading past its end throws ArrayIndexOutOfBoundsException, which the
                // IOException handler does not catch.
                int slot = 0;
                short nameIndex;

                // the stage's extra sprite names start at column 4 and end with -1
                while ((nameIndex = StageData.stageLayouts[levelIndex][4 + slot]) != -1) {
                    Game.loadStageSprite(30 + slot, StageData.stageNames[nameIndex], false);
                    slot++;
                }

                canvas = (Canvas) MetalSlug3.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }

            if (Game.loadStep == 9) {
                if (containsSlot(6)) {
                    Game.loadSprite(4, "tank", true, 65, 95);
                }

                if (containsSlot(16) || containsSlot(23)) {
                    Game.loadSprite(27, "ufo", false, 23, 38);
                }

                if (containsSlot(23)) {
                    Game.loadSprite(28, "alienboss", false, 127, 127);
                    Game.loadSprite(29, "boss_bay", false, 62, 46);
                }

                if (containsSlot(25)) {
                    Game.loadSprite(25, "sub", false, 104, 162);
                }

                if (containsSlot(26)) {
                    Game.loadSprite(36, "bomber", false, 128, 138);
                }

                canvas = (Canvas) MetalSlug3.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }

            // This step and the next repaint before loading rather than after.
            if (Game.loadStep == 10) {
                canvas = (Canvas) MetalSlug3.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();

                if (containsSlot(7)) {
                    Game.loadSprite(5, "slugtank", true, 64, 104);
                }

                if (containsSlot(15)) {
                    Game.loadSprite(9, "plane", true, 68, 88);
                }
                return;
            } else if (Game.loadStep == 11) {
                canvas = (Canvas) MetalSlug3.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();

                if (containsSlot(5)) {
                    Game.loadSprite(11, "chopper", true, 127, 127);
                }

                if (containsSlot(10)) {
                    Game.loadSprite(12, "pillbox", true, 48, 95);
                }

                if (containsSlot(14)) {
                    Game.loadSprite(23, "alien", true, 67, 86);
                }
                return;
            } else if (Game.loadStep == 12) {
                Game.loadSprite(15, "bullet", false, 68, 69);

                if (containsSlot(17)) {
                    Game.loadSprite(10, "prisoner", false, 65, 90);
                }

                canvas = (Canvas) MetalSlug3.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            } else if (Game.loadStep == 13) {
                Game.loadSprite(16, "explosion", false, 17, 26);
                Game.loadSprite(21, "small_impact", false, 44, 44);
                Game.loadSprite(22, "smoke", false, 44, 44);

                canvas = (Canvas) MetalSlug3.gameScreen;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            return;
        } catch (IOException ignored) {
        }
    }

    private static final void updateState() {
        MenuScreen.leftSoftKey = -1;
        MenuScreen.rightSoftKey = -1;

        // Soft-key labels are cleared on every call, so each state must set its own. State 9
        // leaves both cleared and reads no input.
        switch (gameState) {
            case 2:
                if (Game.timers[6] > 3000 && Game.isKeyPressed(16)) {
                    // This is the total with bonuses: score 1200, a speed-table entry of 10,
                    // ammoFilled 3 and wave 2 give 1200 + 30 + 1000 = 2230. The key is accepted
                    // only after timers[6] passes 3000.
                    keyCount = score + Tables.speedTable[Game.difficulty] * ammoFilled + 500 * wave;
                    Game.endGame();
                    return;
                }
                break;

            case 5:
                MenuScreen.leftSoftKey = 8;
                MenuScreen.rightSoftKey = 5;

                if (Game.isKeyPressed(6)) {
                    resetPlayer();
                    return;
                }

                if (Game.isKeyPressed(7)) {
                    Game.timers[3] = 3000;
                    gameState = 4;
                    return;
                }
                break;

            case 9:
                return;

            default:
                MenuScreen.leftSoftKey = 0;

                if (Game.isKeyPressed(6)) {
                    nextStage();
                    return;
                }

                if (phase == 0) {
                    updatePlayer();
                }
                break;
        }
    }

    private static void nextStage() {
        Sound.stopAll();
        // Unlike the total in state 2, this carries the bare score with no bonuses.
        keyCount = score;

        MenuScreen.clearMenu();
        MenuScreen.requestAction(1);
        Game.nextState = 3;
        Game.changeState();
        // This is set after changeState so the new state's timer counts from this tick.
        Game.stateStart = Game.tick;
    }

    private static boolean canAct() {
        // Action modes 1, 6 and 7 block new actions until the running animation finishes and
        // resets actionMode to 0.
        if (actionMode != 7 && actionMode != 6 && actionMode != 1) {
            return true;
        } else {
            return false;
        }
    }

    private static void updatePlayer() {
        // Any exception ends this frame's update where it was thrown, and changes made before it
        // remain.
        try {
            int moveLeft = 0;
            int moveRight = 0;

            frameCounter++;

            // animEnabled holds the length of the running action animation, or 0 when none is
            // running. When the frame count reaches it, the action resets to idle. If gameOverFlag
            // is set, the animation instead holds on its last frame.
            if (animEnabled != 0) {
                animFrame2++;

                if (animFrame2 >= animEnabled) {
                    if (gameOverFlag != -1) {
                        animFrame2 = animEnabled - 1;
                    } else {
                        actionMode = 0;
                        animEnabled = 0;
                        animFrame2 = 0;
                        animFrame = 0;
                        animLength = -1;
                    }
                }
            }

            // While gameOverFlag is not -1, the animation above still advances but no input is
            // read.
            if (gameOverFlag != -1) {
                return;
            }

            if (phase == 0) {
                if (fireCooldown == 0) {
                    player.animMap[0] = 0;
                } else {
                    // Cooldown 0 maps to frame 0 and cooldowns 2 to 5 have their own frames.
                    // Cooldown 1, or anything above 5, falls back to frame 1.
                    switch (fireCooldown) {
                        case 2:
                            player.animMap[0] = 7;
                            break;
                        case 3:
                            player.animMap[0] = 4;
                            break;
                        case 4:
                            player.animMap[0] = 5;
                            break;
                        case 5:
                            player.animMap[0] = 6;
                            break;
                        default:
                            player.animMap[0] = 1;
                            break;
                    }
                }
                player.animMap[1] = 2;
                player.animMap[2] = 3;
            }

            if ((Game.isKeyHeld(3) || Game.isKeyHeld(15))) {
                player.facingLeft = true;
                moveLeft = 1;

                boolean scrolled = tryScroll(true);

                if (scrolled) {
                    int nextX;
                    // After a scroll, the player steps left by lives pixels but never to an x
                    // below 32.
                    if ((nextX = player.getX() - lives) >= 32) {
                        player.setX(nextX);
                    }
                }

                if (!scrolled) {
                    int groundOffset;

                    if ((groundOffset = getGroundOffsetAtPlayer()) != -1) {
                        landPlayer(groundOffset);
                        damageTimer = 0;
                        ammo = 4;
                    }
                }
            }

            if (Game.isKeyHeld(4) || Game.isKeyHeld(17)) {
                player.facingLeft = false;
                moveRight = 1;

                boolean scrolledRight = tryScroll(false);

                if (scrolledRight) {
                    int nextX2;
                    // After a scroll, the player steps right by lives pixels but never past 32
                    // pixels from the right edge.
                    if ((nextX2 = player.getX() + lives) <= Device.screenWidth - 32) {
                        player.setX(nextX2);
                    }
                }

                if (!scrolledRight) {
                    // Only the right side clears its move flag when blocked. A blocked left move
                    // still counts as moving for the pose choice below.
                    moveRight = 0;

                    int groundOffset2;
                    if ((groundOffset2 = getGroundOffsetAtPlayer()) != -1) {
                        landPlayer(groundOffset2);
                        damageTimer = 0;
                        ammo = 4;
                    }
                }
            }

            if (Game.isKeyPressed(1) || Game.isKeyPressed(13)) {
                // A jump starts only from jumpState 0 with clear headroom, and it restarts
                // jumpTick.
                if (isHeadroomClear() && player.jumpState == 0) {
                    player.jumpState = 1;
                    player.jumpTick = 0;
                }
            }

            if (Game.isKeyPressed(2) || Game.isKeyPressed(19)) {

                if (phase == 0) {
                    // On the ground, or when an action is blocked, this button crouches instead of
                    // firing.
                    if (player.jumpState == 0 || !canAct()) {
                        if (player.crouching) {
                            isHeadroomClear();
                        } else {
                            player.crouching = true;
                        }
                    } else {
                        // A shot is allowed once fireDelays[fireCooldown] ticks have passed since
                        // the last one.
                        if (Game.tick >= comboCount + Tables.fireDelays[fireCooldown]) {
                            comboCount = Game.tick;

                            // A new shot starts a 4-frame animation with its midpoint at 2. Firing
                            // again during mode 4 or 9 only rewinds to the midpoint, so rapid fire
                            // repeats the second half instead of restarting.
                            if (actionMode != 4 && actionMode != 9) {
                                animEnabled = 4;
                                animLength = animEnabled >> 1;
                                animFrame2 = 0;
                            } else {
                                if (animFrame2 > animLength) {
                                    animFrame2 = animLength;
                                }
                            }
                            actionMode = 4;
                        }
                    }
                }
            }

            int i;

            i = Device.screenHeight - getDefaultLimit() - getDefaultOffset();

            if (player.getY() < cameraMinY) {
                // shift is negative, so cameraY3 grows by the distance the player was pushed back:
                // with cameraMinY 40 and y 34, cameraY3 grows by 6.
                int shift = -(cameraMinY - player.getY());

                player.setY(cameraMinY);
                cameraY3 -= shift;
            } else if (player.getY() > cameraMinY + (i >> 1)) {
                // The scroll follows the player down only while it is below cameraY2 and
                // initialized is false. The player is held at the midline and the excess goes into
                // the scroll.
                if (Game.scrollY < cameraY2 && !initialized) {
                    int shiftDown = player.getY() - (cameraMinY + (i >> 1));

                    player.setY(cameraMinY + (i >> 1));
                    Game.scrollY += shiftDown;
                    cameraY3 -= shiftDown;

                    if (Game.scrollY > cameraY2) {
                        Game.scrollY = cameraY2;
                        cameraY3 = Device.screenHeight - topImageHeight - 32 + 4;
                    }
                }
            }

            // This limit is enforced every frame, whichever branch ran above.
            if (Game.scrollY > cameraY2) {
                Game.scrollY = cameraY2;
            }

            int playerX = player.getX();

            if (player.facingLeft) {
                int leftBoundPx = playerLeftBound;

                if (climbState == -1 && playerX < leftBoundPx) {
                    int scrollRoom = Game.scrollX - Game.minScrollX;
                    int scrollAmount = leftBoundPx - playerX;

                    // The left scroll is capped so Game.scrollX never drops below Game.minScrollX.
                    // The player's own x is not changed here.
                    if (scrollAmount > scrollRoom) {
                        scrollAmount = scrollRoom;
                    }
                    Game.scrollX -= scrollAmount;
                }
            } else {
                int screenRight = Device.screenWidth - 48;

                if (climbState != -1) {
                    if (player.getX() > screenRight) {
                        player.setX(screenRight);
                    }
                } else {
                    int thresholdPx2 = playerLeftBound;
                    int scrollAmount = 0;

                    // Scroll speed grows with distance past the bound. With a bound of 60 and
                    // lives 3, x 130 scrolls 9 pixels, x 80 scrolls 3, and x 70 scrolls none.
                    if (playerX > thresholdPx2 + 64) {
                        scrollAmount = lives + 6;
                    } else if (playerX > thresholdPx2 + 16) {
                        scrollAmount = lives;
                    }

                    Game.scrollX += scrollAmount;

                    // The player is held 48 pixels from the right edge only once the scroll has
                    // reached maxScrollX.
                    if (Game.scrollX > maxScrollX) {
                        Game.scrollX = maxScrollX;
                        if (player.getX() > screenRight) {
                            player.setX(screenRight);
                        }
                    }
                }
            }

            // damageTimer and ammo pick the pose and its frame count. frameCounter %= ammo keeps
            // the counter inside the cycle, and a still crouch restarts it at 0.
            if (phase == 0 && player.crouching && moveLeft == 0 && moveRight == 0) {
                damageTimer = 2;
                ammo = 3;
                frameCounter = 0;
            } else {
                int cycleLength;

                if (moveLeft != 0) {
                    if (player.crouching) {
                        damageTimer = 2;
                        cycleLength = 3;
                    } else {
                        damageTimer = 1;
                        cycleLength = 5;
                    }
                    ammo = cycleLength;
                    frameCounter %= ammo;

                } else if (moveRight != 0) {
                    if (player.crouching) {
                        damageTimer = 2;
                        cycleLength = 3;
                        ammo = cycleLength;
                        frameCounter %= ammo;
                    } else if (phase == 0) {
                        damageTimer = 1;
                        cycleLength = 5;
                        ammo = cycleLength;
                        frameCounter %= ammo;
                    }
                } else if (gameOverFlag == -1) {
                    damageTimer = 0;
                    cycleLength = 4;
                    ammo = cycleLength;
                    frameCounter %= ammo;
                }
            }

            boolean triggerSpawn = false;

            if ((Game.isKeyHeld(5) || Game.isKeyHeld(8) || Game.isKeyHeld(12) || Game.isKeyHeld(14))
                    && phase == 0) {
                if (canAct()) {
                    int collidedIndex;

                    if ((collidedIndex = findActiveCollider()) != -1) {
                        triggerSpawn = true;

                        // The action keys are released so that holding them does not trigger the
                        // interaction again next frame.
                        Game.releaseKey(5);
                        Game.releaseKey(8);
                        Game.releaseKey(12);
                        Game.releaseKey(14);
                    }

                    // Returning here skips firing, grenades and the idle timer for this frame.
                    if (triggerSpawn) {
                        actionMode = 1;
                        animEnabled = 5;
                        animFrame2 = 0;
                        return;
                    }
                }
            }

            int cooldownFrames;

            // Key 5, or key 8 while acting is allowed, selects mode 5. Otherwise keys 12 or 14
            // select mode 2, which also needs headroom and stands the player up.
            if (!Game.isKeyHeld(5) && (!Game.isKeyHeld(8) || !canAct())) {
                if (phase == 0 && (Game.isKeyHeld(12) || Game.isKeyHeld(14))
                        && canAct()) {
                    if (animFrame == 0) {
                        if (isHeadroomClear() && Game.tick >= comboCount + Tables.fireDelays[fireCooldown]) {
                            comboCount = Game.tick;
                            animFrame = 0;
                            player.crouching = false;

                            if (actionMode == 2 || actionMode == 8) {
                                if (animFrame2 > animLength) {
                                    animFrame2 = animLength;
                                }
                            } else {
                                animEnabled = 4;
                                animLength = animEnabled >> 1;
                                animFrame2 = 0;
                            }
                            actionMode = 2;
                        }
                    } else {
                        actionMode = 2;
                    }
                }
            } else if (phase == 0) {
                if (animFrame == 0) {
                    if (Game.tick >= comboCount + Tables.fireDelays[fireCooldown]) {
                        comboCount = Game.tick;
                        animFrame = 0;
                        if (actionMode == 5) {
                            if (animFrame2 > animLength) {
                                animFrame2 = animLength;
                            }
                        } else {
                            actionMode = 5;
                            animEnabled = 4;
                            animFrame2 = 0;
                            animLength = animEnabled >> 1;
                        }
                    }
                } else {
                    actionMode = 5;
                }
            }

            if (Game.isKeyHeld(18) || Game.isKeyHeld(20)) {
                if (phase == 0 && actionMode == 0) {
                    cooldownFrames = Tables.fireDelays[8];

                    // This check is strict and uses fireDelays[8], independent of fireCooldown.
                    if (Game.tick > comboCount + cooldownFrames) {
                        comboCount = Game.tick;
                        animFrame = 0;

                        int spawnX = player.getX();
                        int spawnY = player.getY() - (player.getHeight() >> 1);

                        int vx = player.facingLeft ? -Tables.timeoutFrames : Tables.timeoutFrames;
                        // This is the upward launch speed; a healthMax of 4 gives -20 / 2 = -10.
                        int vy = -(Tables.healthMax * 5) / 2;

                        if (energy > 0) {
                            collide(8, spawnX, spawnY, vx, vy, true);
                            energy--;
                            actionMode = 3;
                            animEnabled = 3;
                            animFrame2 = 0;
                        }
                    }
                }
                // The keys are released whether or not a throw happened, so one press gives at
                // most one throw.
                Game.releaseKey(18);
                Game.releaseKey(20);
            }

            // Standing still in a moving or crouching pose returns to idle once no action runs,
            // and the idle timer restarts.
            if (damageTimer != 0 && moveLeft == 0 && moveRight == 0) {
                if (actionMode != 0) return;

                damageTimer = 0;
                ammo = 4;
                levelComplete = false;
                lastStateChange = Game.currentTime;
                return;
            }

            if (!levelComplete) {
                // The random part is drawn again on every check rather than fixed when the wait
                // starts. levelComplete turns on after this wait and back off after the shorter
                // one below.
                if (Game.currentTime - lastStateChange > 1500 + randomInt(3000)) {
                    levelComplete = true;
                    lastStateChange = Game.currentTime;
                }
                return;
            }

            if (Game.currentTime - lastStateChange <= 500 + randomInt(1000)) {
                return;
            }

            levelComplete = false;
            lastStateChange = Game.currentTime;

        } catch (Throwable ignored) {
        }
    }

    private static final int getGroundOffset(Sprite sprite) {
        int i;
        int worldLeft;
        int worldRight = (worldLeft = sprite.getX() - 8) + 16;
        i = sprite.getY();
        int leftTile = getTileAt(worldLeft, i);
        int rightTile = getTileAt(worldRight, i);

        // Ground is a tile with bit 0x8000 under either probe. The result is how deep the feet sit
        // in their 16-pixel cell: y 100 with scrollY 37 gives 137 % 16 = 9.
        if (leftTile != 0 && (leftTile & 0x8000) != 0 || rightTile != 0 && (rightTile & 0x8000) != 0) { return (i + Game.scrollY) % 16; }

        for (int blockIndex = 0; blockIndex < enemyCount; ++blockIndex) {

            Sprite other;
            // A block counts only when it is active, has bit 4 set in its flags, its width
            // strictly contains both probes, and the feet lie in its top 16 pixels.
            if ((other = blocks[blockIndex]).active && (enemyFlags[blockIndex] & 4) != 0 && worldLeft > other.getX() && worldRight < other.getX() + other.getWidth() && i >= other.getY() && i < other.getY() + 16) { return (i + Game.scrollY) % 16; }
        }
        return -1;
    }

    private static final int getGroundOffsetAtPlayer() {
        int playerY;
        int worldLeft;
        int worldRight = (worldLeft = player.getX() - 8) + 16;
        playerY = player.getY();
        int leftTile = getTileAt(worldLeft, playerY);
        int rightTile = getTileAt(worldRight, playerY);

        // This is the same test as getGroundOffset applied to the player, so the two must change
        // together; -1 means nothing is underfoot.
        if ((leftTile & 0x8000) == 0 && (rightTile & 0x8000) == 0) {
            for (int blockIndex = 0; blockIndex < enemyCount; ++blockIndex) {

                Sprite other;
                if ((other = blocks[blockIndex]).active && (enemyFlags[blockIndex] & 4) != 0 && worldLeft > other.getX() && worldRight < other.getX() + other.getWidth() && playerY >= other.getY() && playerY < other.getY() + 16) { return (playerY + Game.scrollY) % 16; }
            }
            return -1;
        }
        return (playerY + Game.scrollY) % 16;
    }

    private static final boolean isSolidTile(int i, int i2) {
        int tileResult;

        // Solid here means bit 0x8000, the same bit the ground checks use.
        return (tileResult = getTileAt(i, i2)) != 0 && (tileResult & 0x8000) != 0;
    }

    private static final boolean isBlockedTile(int checkX, int offsetY) {
        // a position just above the top edge is treated as the first row
        if (offsetY < 0 && offsetY > -16) {
            offsetY = 0;
        }

        int tileResult;

        // Bit 0x4000 marks a blocking tile. Any point whose world y lies past groundY also counts
        // as blocked.
        return (tileResult = getTileAt(checkX, offsetY)) != 0 && (tileResult & 0x4000) != 0 || offsetY + Game.scrollY > groundY;
    }

    // screen position to 16-pixel map cell, taking the current scroll into account
    private static final int getTileAt(int tileX, int tileY) {
        // Integer division truncates toward zero, so world coordinates from -15 to -1 fall in cell
        // 0.
        return tileAt((tileX + Game.scrollX) / 16, (tileY + Game.scrollY) / 16);
    }

    public GameScene() {
        releaseResources();
        // The width is the screen width rounded up to whole 16-pixel tiles, plus one tile; a
        // 176-pixel screen gives (11 + 1) * 16 = 192.
        backdropImage = Image.createImage((((Device.screenWidth + 16 - 1) / 16) + 1) * 16, Device.screenHeight);
    }
}
