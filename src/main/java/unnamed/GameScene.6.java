package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    private static final Random random = new Random();
    private static int groundY;
    private static int playerLeftBound;
    private static int playerStartY;
    private static int cameraMinY;
    public static int cameraY2;
    private static int cameraX;
    private static int levelRows;
    private static int fadeTimer;
    private static int floorY;
    private static int phase;
    private static int healthMax;
    private static int dropCount;
    private static int scrollX;
    private static int scrollY;
    private static Image spriteSheet;
    private static int bottomImageWidth;
    private static boolean flipBottomImage;
    private static int flagCount;
    private static byte[] tileData;
    private static short[] frameTiles;
    private static byte[] frameBuffer;
    private static byte[] animData;
    private static byte[] layerData;
    private static boolean[] activeFlags;
    public static boolean[] tileBlocked;
    private static byte[] animLengths;
    private static int enemyCount;
    private static byte[] animSpeeds;
    private static byte[] animTimers;
    public static Sprite player;
    private static Sprite[] activeEnemies;
    private static Sprite[] enemies;
    public static Sprite[] sprites;
    private static Sprite[] effects;
    private static Sprite[] blocks;
    public static int activeActorCount;
    private static int lastFrame;
    public static int ammoCount;
    private static int visibleRows;
    private static int boundaryX;
    private static int comboCount;
    public static int fireCooldown;
    public static int cameraReset;
    public static int score;
    private static int bulletsLeft;
    public static int hitCount;
    private static int energy;
    public static final int[] buttonTimers = new int[4];
    public static int gameState;
    private static int gameOverFlag;
    private static int targetDrop;
    private static int spawnCounter;
    public static int ammoCount2;
    public static int ammoFilled;
    public static int keyCount;
    public static boolean atCheckpoint;
    public static int wave;
    private static int animTicks;
    public static int climbState;
    public static boolean bossIntro;
    public static int damageTimer = 0;
    public static int actionMode = 0;
    public static int frameCounter = 0;
    public static int ammo = 0;
    public static int animFrame2 = 0;
    public static int animEnabled = 0;
    public static boolean levelComplete = false;
    public static long lastStateChange;
    public static int[] playerStats = new int[25];
    public static int cameraLock = 0;
    public static int selectedIndex = -1;
    private static boolean gameOver = false;
    public static int lastKey = -1;
    public static int bonusIndex = -1;


    // Takes a free slot from the sprite pool and sets it up as the given actor kind; returns the slot or -1.
    private static int spawnActor(int spawnIndex, int kind, int x, int y) {
        int slot = -1;

        // Scans from slot 24 down to 0, so the highest free slot is taken first; a full pool of 25
        // leaves slot at -1 and nothing is set up.
        for (int i = 25; i != 0; ) {
            if (!sprites[--i].active) {
                slot = i;
                break;
            }
        }

        if (slot != -1) {
            Sprite actor;
            (actor = sprites[slot]).reset();
            switch (kind) {
                case 0:
                    actor.setup(8, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 3, 4);
                    // Kinds 0, 1, 2, 3, 12 and 13 differ only in setup arguments and are all
                    // stored as kind 0 afterwards, so later code cannot tell them apart by kind.
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 1:
                    actor.setup(13, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 3, 16);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 2:
                    actor.setup(8, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 3, 10);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 3:
                    actor.setup(8, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 3, 9);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 5:
                    actor.setup(11, 1, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    kind = 5;
                    actor.spawned = true;
                    actor.frameCount = 5;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.targetIndex = -1;
                    actor.grounded = false;
                    actor.setFrame(3);
                    actor.animIndex = animLengths[spawnIndex];
                    break;
                case 6:
                    actor.setup(4, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 4);
                    kind = 6;
                    actor.spawned = true;
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.animIndex = animLengths[spawnIndex];
                    break;
                case 7:
                    actor.setup(5, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 4);
                    kind = 7;
                    actor.spawned = true;
                    actor.frameCount = 6;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 5;
                    actor.animIndex = animLengths[spawnIndex];
                    actor.setSequence(0, GameConfig.kind7Frames, GameConfig.kind7Frames.length, true);
                    break;
                case 10:
                    actor.setup(12, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    kind = 10;
                    actor.spawned = true;
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.targetIndex = -1;
                    actor.animIndex = animLengths[spawnIndex];
                    break;
                case 12:
                    actor.setup(8, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 3, 32);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 13:
                    actor.setup(8, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 3, 2);
                    kind = 0;
                    actor.spawned = true;
                    break;
                case 14:
                    actor.setup(23, 1, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    kind = 14;
                    actor.spawned = true;
                    break;
                case 15:
                    actor.setup(9, 1, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    kind = 15;
                    actor.spawned = true;
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.targetIndex = -1;
                    actor.grounded = false;
                    actor.setFrame(3);
                    actor.animIndex = animLengths[spawnIndex];
                    break;
                case 16:
                    actor.setup(27, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    actor.setFrame(1);
                    actor.setSequence(0, GameConfig.kind16Frames, GameConfig.kind16Frames.length, true);
                    if (spawnIndex > -1) {
                        actor.animIndex = animLengths[spawnIndex];
                    }
                    break;
                case 17:
                    actor.setup(10, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    actor.setSequence(0, StageData.kind17Frames, StageData.kind17Frames.length, true);
                    actor.animIndex = animLengths[spawnIndex];
                    actor.spawned = true;
                    actor.facingLeft = true;
                    break;
                case 18:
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
                    actor.setup(28, 0, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    actor.setFrame(0);
                    actor.setSequence(0, GameConfig.kind23Frames, GameConfig.kind23Frames.length, true);
                    actor.frameCount = 2;
                    actor.frames = new byte[2];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.animIndex = animLengths[spawnIndex];
                    actor.children = new Sprite[2];
                    actor.childOffsets = new byte[]{0, 1, -1};
                    // Compound actors take further slots from the same pool: kind 23 uses three
                    // slots, kind 25 three and kind 26 five, so a nearly full pool limits how many
                    // can exist.
                    int firstChild = spawnActor(-1, 24, 0, 0);
                    actor.children[0] = sprites[firstChild];
                    actor.children[0].attached = true;
                    actor.children[0].x = 2;
                    actor.children[0].y = 52;
                    int secondChild = spawnActor(-1, 16, 0, 0);
                    actor.children[1] = sprites[secondChild];
                    actor.children[1].attached = true;
                    actor.children[1].animIndex = randomInt(10);
                    actor.children[1].x = 0;
                    actor.children[1].y = 0;
                    break;
                }
                case 24:
                    actor.setup(29, 0, Game.gameTick + 1, 0, 0, 0);
                    actor.setSequence(0, GameConfig.partFrames[0], GameConfig.partFrames[0].length, false);
                    break;
                case 25: {
                    actor.setup(25, 10, Game.gameTick + 20, GameConfig.actorParams[kind], 0, 0);
                    actor.setFrame(0);
                    actor.offsets[0] = player.x - 50;
                    actor.frameCount = 1;
                    actor.frames = new byte[3];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.frames[2] = 2;
                    // Kind 25 ignores the requested y and always starts at 208.
                    y = 208;
                    actor.animIndex = animLengths[spawnIndex];
                    actor.children = new Sprite[3];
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
                    actor.setup(36, 30, Game.gameTick + 1, GameConfig.actorParams[kind], 0, 0);
                    actor.setFrame(0);
                    actor.frameCount = 1;
                    actor.frames = new byte[6];
                    actor.frames[0] = 0;
                    actor.frames[1] = 1;
                    actor.frames[2] = 2;
                    actor.frames[3] = 3;
                    actor.frames[4] = 8;
                    actor.frames[5] = 15;
                    actor.animIndex = animLengths[spawnIndex];
                    actor.step = 0;
                    actor.children = new Sprite[5];
                    actor.childOffsets = new byte[]{2, 3, -1, 0, 1};
                    int firstChild = spawnActor(-1, 1, 0, 0);
                    actor.children[0] = sprites[firstChild];
                    actor.children[0].attached = true;
                    actor.children[0].visible = false;
                    actor.children[0].setSequence(15, StageData.tileMapD, -3, false);
                    int secondChild = spawnActor(-1, 19, 0, 0);
                    actor.children[1] = sprites[secondChild];
                    actor.children[1].attached = true;
                    actor.children[1].x = 0;
                    actor.children[1].y = 0;
                    int thirdChild = spawnActor(-1, 20, 0, 0);
                    // The third spawn (kind 20) fills children[3] and the fourth (kind 21) fills
                    // children[2]; keep this array order in step with childOffsets if either
                    // changes.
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
                // An unknown kind returns -1 even though a free slot was found and reset; the
                // counter and kind are left untouched.
                default:
                    return -1;
            }

            Game.flags[5] = 0;
            ++activeActorCount;
            // Kind, x and y are written after the switch, so they override anything setup() or the
            // recursive child spawns left in this slot.
            actor.kind = kind;
            actor.x = x;
            actor.y = y;
        }

        return slot;
    }

    private static final void removeActor(int index) {
        Sprite actor;
        Sprite block;
        // A kind-0 actor may hold a link into blocks; the block's back link is cleared only if
        // that block is still active, so a stale index is not followed into a freed block.
        if ((actor = sprites[index]).kind == 0 && actor.links[0] != -1 && (block = blocks[actor.links[0]]).active) {
            block.links[0] = -1;
        }

        // Every removal must go through here to keep activeActorCount equal to the number of
        // active slots.
        --activeActorCount;
        actor.active = false;
    }

    private static final void drawActors(Graphics graphics) {
        for (int i = 25; i != 0; ) {
            Sprite actor;
            // Attached children are skipped here; they are positioned and shown through their
            // parent's children array.
            if ((actor = sprites[--i]).active && !actor.attached) {
                actor.x = actor.x;
                actor.y = actor.y;
                actor.draw(graphics);
            }
        }
    }

    private static final void respawnPlayer() {
        targetDrop = -1;
        hitCount = 0;
        energy = GameConfig.energyLevels[5];
        fireCooldown = 0;
        gameState = 0;
        atCheckpoint = true;
        player.visible = true;
        player.flipped = false;
        bulletsLeft = healthMax;
        ammoFilled = 0;
        if (phase == 0) {
            lastFrame = Game.gameTick + 30;
        }
    }

    public static final void computeViewSize() {
        // Columns of 16-pixel tiles across the screen plus two for partly shown tiles at both
        // edges; a 176-pixel screen gives 11 + 2 = 13.
        ammoCount = GameCanvas.screenWidth / 16 + 2;
        visibleRows = (GameCanvas.screenHeight - getDefaultOffset() - getDefaultLimit()) / 16 + 2;
    }

    public static final void computeCameraMinY() {
        int viewHeight = GameCanvas.screenHeight - getDefaultLimit() - getDefaultOffset();
        if (phase == 0) {
            // Set only in phase 0: a quarter of the play area below the top offset, e.g. a
            // 208-pixel play area with offset 0 gives 52.
            cameraMinY = viewHeight / 4 + getDefaultOffset();
        }
    }

    public static final void computeCameraY() {
        // Places the camera so the level floor sits at the bottom of the play area: 20 rows give
        // floorY 320, and a 208-pixel screen with limit 0 gives 112.
        cameraY2 = floorY - (GameCanvas.screenHeight - getDefaultLimit());
    }

    public static final void resetLevel() {
        bossIntro = false;
        damageTimer = 0;
        actionMode = 0;
        frameCounter = 0;
        ammo = 0;
        animFrame2 = 0;
        animEnabled = 0;
        cameraReset = 0;
        levelComplete = false;
        lastStateChange = Game.timeStamp;
        activeActorCount = 0;
        cameraLock = 0;
        selectedIndex = -1;
        gameOver = false;
        // floorY must be set before computeCameraY and groundY, which both derive from it;
        // Game.viewBottom then copies the freshly computed cameraY2.
        floorY = levelRows * 16;
        computeCameraY();
        Game.viewY = 0;
        groundY = floorY - 16;
        computeCameraMinY();
        scrollX = 0;
        scrollY = 0;
        Game.viewX = 0;
        Game.viewBottom = cameraY2;
        computeViewSize();
        player.grounded = true;
        lastFrame = -1;
        atCheckpoint = false;
        player.facingLeft = false;
        player.flipped = false;
        spawnCounter = 6;
        targetDrop = -1;
        player.visible = true;
        player.speedX = 0;
        player.delay = -1;
        player.x = playerLeftBound;
        player.y = playerStartY;
        comboCount = 0;
        gameState = 0;
        Game.stageState = 2;
        // Counted from the tile map on every reset, so the target always matches the loaded level.
        ammoCount2 = countItems();
        ammoFilled = 0;
        keyCount = 0;
        score = Game.level;
        lastKey = -1;
        bonusIndex = -1;
        // gameTick is zeroed before initStage and spawnEnemies because spawned actors time their
        // first update as gameTick + 1.
        Game.gameTick = 0;
        Game.initStage();
        animTicks = -1;
        Game.flags[1] = 0;
        gameOverFlag = 20;
        climbState = -1;

        for (int i = 0; i < 10; ++i) {
            activeEnemies[i].active = false;
        }

        for (int i = 0; i < 20; ++i) {
            enemies[i].active = false;
        }

        // All pools are cleared before blocks are placed and enemies spawned, so spawnActor sees
        // every slot free; parent links are reset here too.
        for (int i = 0; i < 25; ++i) {
            sprites[i].active = false;
            sprites[i].parent = -1;
        }

        for (int i = 0; i < 4; ++i) {
            effects[i].active = false;
        }

        for (int i = 0; i < flagCount; ++i) {
            tileBlocked[i] = false;
        }

        if (enemyCount != 0) {
            for (int i = 0; i < enemyCount; ++i) {
                blocks[i].active = true;
                blocks[i].lockIndex = -1;
                blocks[i].radius = 15;
                blocks[i].visible = true;
                // Block columns are read as unsigned bytes (0 to 255) while rows stay signed; both
                // are converted to pixels by 16.
                blocks[i].x = (animSpeeds[i] & 255) * 16;
                blocks[i].y = animTimers[i] * 16;
                blocks[i].links[0] = -1;
            }
        }

        spawnEnemies();
    }

    public static final void loadStageParams() {
        healthMax = GameConfig.stageHealthMax[Game.stageIndex];
        // Integer division: a health maximum of 10 gives 3 drops.
        dropCount = healthMax / 3;
        bulletsLeft = healthMax;
        fireCooldown = 0;
        hitCount = 0;
        energy = GameConfig.energyLevels[5];
    }

    public static final void startStage() {
        // Stage parameters must load before resetLevel; wave is reset only here, so a plain
        // resetLevel keeps the current wave.
        loadStageParams();
        score = Game.level;
        wave = 0;
        resetLevel();
    }

    private static boolean moveActor(int index, boolean left, boolean checkGround, int distance) {
        Sprite actor;
        boolean canMove = canStep(actor = sprites[index], left);
        int delta = distance * (left ? -1 : 1);
        // With checkGround the step is refused unless the tile at the destination is solid,
        // keeping a walker from leaving its ledge.
        if (canMove && checkGround && !isSolidTile(actor.getX() + delta, actor.getY())) {
            canMove = false;
        }

        if (canMove) {
            // Facing changes only when the move succeeds.
            actor.facingLeft = left;
            actor.x += delta;
            return true;
        }
        return false;
    }

    private static int countItems() {
        int count = 0;

        for (int i = 0; i < tileData.length; ) {
            // Counts cells holding the value 17; an empty map gives 0.
            if (tileData[i++] == 17) {
                ++count;
            }
        }

        return count;
    }

    private static void updateJumper(int index) {
        Sprite actor;
        (actor = sprites[index]).update();
        actor.moveX = 0;
        // State 0 does nothing; 1 waits for its delay to run out, 2 waits to touch the player, 3
        // slides left 4 pixels a tick.
        if (actor.state != 0) {
            if (actor.state == 1) {
                if (actor.delay == -1) {
                    actor.setSequence(2, StageData.jumpFrames, StageData.jumpFrames.length, true);
                    actor.state = 2;
                }
            } else if (actor.state == 2) {
                if (findOverlappingPart(actor, player) != -1) {
                    spawnMarker(actor.animIndex, 0, actor.getX(), actor.getY());
                    actor.setSequence(3, StageData.jumpSteps, StageData.jumpSteps.length, true);
                    actor.state = 3;
                    return;
                }
            } else {
                int groundOffset;
                if (actor.state == 3) {
                    actor.x -= 4;
                    if ((groundOffset = getGroundOffset(actor)) != -1) {
                        // Climbs by the ground offset when one is found, otherwise falls; the
                        // result is clamped so it never sinks below groundY.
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

    private static void updateFlyer(int index) {
        Sprite actor;
        (actor = sprites[index]).moveX = 0;
        // Once grounded is set the actor only emits effects each tick, takes no more hits and
        // stops firing, until it reaches groundY or is dead and is removed.
        if (actor.grounded) {
            int width = actor.width();
            spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.height()), false);
            if (actor.y >= groundY || actor.dead) {
                removeActor(index);
                return;
            }
        } else {
            int hit;
            if ((hit = interactWithSprite(actor, 1)) != -1) {
                Sprite attacker = activeEnemies[hit];
                damageSprite(index, GameConfig.damageByKind[attacker.kind]);
            }
        }

        if (Game.gameTick > actor.damageTimer && !actor.grounded) {
            if (actor.kind == 5) {
                collide(19, actor.x - Game.viewX, actor.y - Game.viewBottom, 0, 1, false);
                // Kind 5 fires in bursts of three: step cycles 0, 1, 2 and the 10 to 19 tick pause
                // starts only after every third shot.
                ++actor.step;
                actor.step %= 3;
                if (actor.step == 0) {
                    actor.damageTimer = Game.gameTick + randomInt(10) + 10;
                }
            } else {
                // buttonTimers doubles as scratch space for the aim direction; its first two
                // entries are overwritten here.
                setDirection(buttonTimers, actor.x, actor.y, player.x, player.y);

                int shot;
                if ((shot = collide(15, actor.x - Game.viewX, actor.y - Game.viewBottom, buttonTimers[0], buttonTimers[1], false)) != -1) {
                    activeEnemies[shot].links[0] = actor.links[0];
                    activeEnemies[shot].links[1] = actor.links[1];
                    activeEnemies[shot].offsets[0] = buttonTimers[0] == -1 ? -Game.viewX - activeEnemies[shot].width() : boundaryX;
                    actor.damageTimer = Game.gameTick + randomInt(10) + 10;
                }
            }
        }

        if (actor.kind == 5) {
            actor.frames[1]++;
            // Kind 5 cycles frames[1] through 0 to 4; other kinds step by 2 modulo 16, so a start
            // of 1 cycles 1, 3, ... 15.
            if (actor.frames[1] == 5) {
                actor.frames[1] %= 1;
            }
        } else {
            actor.frames[1] += 2;
            actor.frames[1] %= 16;
        }

        int distance;
        switch (actor.state) {
            case 1:
                moveSprite(actor, Game.viewX, 32, true, false, false);
                if ((distance = actor.x - player.x) < 0) {
                    distance = -distance;
                }

                if (distance > 80) {
                    // Distance is capped at 80 so the vertical target, 96 - distance + 32, stays
                    // between 48 (far) and 128 (directly above the player).
                    distance = 80;
                }

                moveSprite(actor, 0, (96 - distance) * 16 / 16 + 32, false, true, false);
                // On reaching the left edge kind 5 turns back to the right, while other kinds
                // leave for good.
                if (actor.x < Game.viewX) {
                    if (actor.kind == 5) {
                        actor.state = 2;
                        break;
                    }
                    removeActor(index);
                    return;
                }
                break;
            case 2:
                moveSprite(actor, Game.viewX + GameCanvas.screenWidth, 32, true, false, false);
                if ((distance = actor.x - player.x) < 0) {
                    distance = -distance;
                }

                if (distance > 80) {
                    distance = 80;
                }

                moveSprite(actor, 0, (96 - distance) * 16 / 16 + 32, false, true, false);
                if (actor.x >= Game.viewX + GameCanvas.screenWidth) {
                    // Reaching the right edge sends the actor back left, so kind 5 patrols between
                    // both edges.
                    actor.state = 1;
                }
                break;
            default:
                break;
        }

        // Facing follows the sign of links[0], not the direction of the last move.
        actor.facingLeft = actor.links[0] < 0;
    }

    private static void updateShooter(int index) {
        Sprite actor;
        if ((actor = sprites[index]).links[0] != -1) {
            // While links[0] is not -1 it counts ticks since the actor was hit; at 10 the actor is
            // removed.
            ++actor.links[0];
            int width = actor.width();
            spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.height()), false);
            if (actor.links[0] >= 10) {
                removeActor(index);
                return;
            }
        } else {
            int hit;
            if ((hit = interactWithSprite(actor, 1)) != -1) {
                Sprite attacker = activeEnemies[hit];
                damageSprite(index, GameConfig.damageByKind[attacker.kind]);
            }
        }

        if (actor.getX() > 16) {
            actor.moveX = 0;
        }

        // After the cooldown there is a 15 percent chance each tick to enter the firing state.
        if (Game.gameTick > actor.damageTimer && randomInt(100) < 15) {
            actor.state = 7;
            actor.damageTimer = Game.gameTick + randomInt(10) + 2;
        }

        boolean aimed = false;
        int offset = 15;

        if (actor.x < player.x) {
            // The aim frame turns by 2 per tick toward the player and reports aimed only on
            // reaching 5 (right) or 1 (left).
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
                // A shot fires only once aimed, from 15 pixels to the side and 66 above the actor;
                // until then state 7 is kept and the check repeats next tick.
                if (aimed) {
                    setDirection(buttonTimers, actor.x + offset, actor.y - 66, player.x, player.y);
                    collide(25, actor.x - Game.viewX + offset, actor.y - Game.viewBottom - 66, buttonTimers[0], buttonTimers[1], false);
                    actor.state = 0;
                    actor.damageTimer = Game.gameTick + randomInt(10) + 2;
                }
                return;
            default:
                return;
        }
    }
}
