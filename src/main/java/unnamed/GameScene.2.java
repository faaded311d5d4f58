package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private static int groundY;
    private static int playerLeftBound;
    private static int startY;
    private static int cameraMinY;
    public static int cameraY2;
    private static int cameraY;
    private static int fadeTimer;
    private static int phase;
    private static int scrollX;
    private static int scrollY;
    private static int loopCounter;
    private static int hudAlpha;
    private static int jumpSpeed;
    private static Image spriteSheet;
    private static Image overlayImage;
    private static int topImageWidth;
    private static int bottomImageWidth;

    private static short[] tileMap;
    private static short[] frameTiles;
    private static boolean[] activeFlags;
    public static boolean[] tileBlocked;
    private static byte[] animLengths;
    private static byte[] animTimers;

    public static Sprite player;
    private static Sprite[] activeEnemies;
    private static Sprite[] enemies;
    public static Sprite[] sprites;

    public static int activeActorCount;
    private static int lastFrame;
    private static int boundaryX;
    public static int fireCooldown;
    public static int animFrame;

    public static int score;
    public static final int[] buttonTimers = new int[4];
    public static int gameState;

    private static int gameOverFlag;
    private static int lives;
    public static boolean atCheckpoint;
    public static int keyCount;
    public static int climbState;
    public static boolean bossIntro;

    public static int damageTimer = 0;
    public static int actionMode = 0;
    public static int frameCounter = 0;
    public static int animFrame2 = 0;
    public static int animEnabled = 0;
    public static int animLength;
    public static boolean levelComplete = false;
    public static int selectedIndex = -1;
    public static int lastKey = -1;
    public static int bonusIndex = -1;

    private static final void updateSprites() {
        int index = 10;
        while (index != 0) {
            int moveByVelocity = 1;
            Sprite sprite;
            // Walks slots 9 down to 0, so activeEnemies must hold at least 10 sprites.
            if ((sprite = activeEnemies[--index]).active) {
                sprite.advance();
                int x = sprite.getX();
                int y = sprite.getY();
                int centerX = x + sprite.getWidth() / 2;
                int centerY = y + sprite.getHeight() / 2;
                // Kinds 3, 4, 5, 8, 18 and 23 ignore blocked tiles.
                boolean checkTiles = true;
                switch (sprite.kind) {
                    case 3:
                        checkTiles = false;
                        if (sprite.exitFlag == -1) {
                            sprite.alive = false;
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

                if (checkTiles && isBlockedTile(centerX, centerY)) {
                    sprite.alive = false;
                    // Kinds 21, 22 and 24 die on a blocked tile without a particle. Only 0, 1, 10,
                    // 11 and 12 get particle 6.
                    switch (sprite.kind) {
                        case 2:
                        case 13:
                        case 14:
                        case 15:
                        case 19:
                        case 25:
                            spawnParticle(0, x, y, true);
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
                                    spawnParticle(6, x, y, true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }

                // This switch runs even when alive was cleared above, so a sprite dying on a tile
                // still moves this tick.
                switch (sprite.kind) {
                    case 2:
                        // Kind 2 advances twice per tick: once above and once here.
                        sprite.advance();
                        ++sprite.stepCount;
                        // accelerate briefly after launch
                        if (sprite.stepCount > 3 && sprite.stepCount < 6) {
                            if (sprite.velocity[0] == 0) {
                                if (sprite.velocity[1] > 0) {
                                    sprite.velocity[1] += GameConfig.healthMax / 2;
                                } else {
                                    sprite.velocity[1] -= GameConfig.healthMax / 2;
                                }
                            } else if (sprite.facingLeft) {
                                sprite.velocity[0] -= GameConfig.timeoutFrames / 2;
                            } else {
                                sprite.velocity[0] += GameConfig.timeoutFrames / 2;
                                // The launch particle appears only for rightward shots, at
                                // stepCount 4.
                                if (sprite.stepCount == 4) {
                                    spawnParticle(5, x, y, true);
                                }
                            }
                        }

                        // The trail particle is spawned on even frames only.
                        if (Game.frameCount % 2 == 0) {
                            spawnParticle(5, sprite.getX() - sprite.getWidth() / 2, sprite.getY(), true);
                        }
                        break;
                    case 4:
                        sprite.setAnimation(15);
                        sprite.advance();
                        if (sprite.exitFlag == -1) {
                            sprite.alive = false;
                        }
                        break;
                    case 5:
                    case 18:
                    case 23:
                        // Kinds 5, 18 and 23 stay in place and end when lifeTimer reaches 0.
                        moveByVelocity = 0;
                        ++sprite.age;
                        --sprite.lifeTimer;
                        if (sprite.lifeTimer <= 0) {
                            sprite.alive = false;
                        }
                        break;
                    case 8: {
                        sprite.advance();
                        int bounceX = x;
                        int bounceY = sprite.getY();
                        int tile = getTileAt(bounceX, bounceY - 16);
                        // The first ground contact always bounces, since stepCount starts at zero.
                        // Once stepCount is positive, reaching the ground while falling ends the
                        // sprite instead.
                        if (bounceY + Game.footOffset >= groundY) {
                            if (sprite.velocity[1] <= 0 || sprite.stepCount <= 0) {
                                // bounce off the ground
                                sprite.velocity[1] = -(MathUtil.randomUpTo(Game.fallSpeed) << 1);
                                sprite.posY = MathUtil.randomUpTo(groundY - Game.fallSpeed);
                                ++sprite.stepCount;
                                if (!sprite.facingLeft) {
                                    // Java integer division truncates toward zero, so both
                                    // directions get the same magnitude. For example, continues
                                    // 301 gives 602/3 = 200 and -602/3 = -200.
                                    sprite.velocity[0] = GameConfig.continues * 2 / 3;
                                } else {
                                    sprite.velocity[0] = -(GameConfig.continues * 2) / 3;
                                }
                            } else {
                                spawnParticle(0, bounceX - enemies[0].getBodyWidth() / 2, bounceY - enemies[0].getBodyHeight(), true);
                                sprite.alive = false;
                            }
                        } else if ((tile & 0x1000) != 0 && sprite.velocity[0] != 0) {
                            spawnParticle(0, bounceX - enemies[0].getBodyWidth() / 2, bounceY - enemies[0].getBodyHeight(), true);
                            sprite.alive = false;
                        }

                        // Fixed downward gain each tick, capped at GameConfig.speedBase.
                        sprite.velocity[1] += 7680;
                        if (sprite.velocity[1] > GameConfig.speedBase) {
                            sprite.velocity[1] = GameConfig.speedBase;
                        }

                        // horizontal friction
                        if (sprite.velocity[0] > 0) {
                            sprite.velocity[0] -= GameConfig.continues >> 4;
                            if (sprite.velocity[0] < 0) {
                                sprite.velocity[0] = 0;
                            }
                        } else if (sprite.velocity[0] < 0) {
                            sprite.velocity[0] += GameConfig.continues >> 4;
                            if (sprite.velocity[0] > 0) {
                                sprite.velocity[0] = 0;
                            }
                        }
                        break;
                    }
                    case 9: {
                        sprite.advance();
                        sprite.velocity[1] += 7680;
                        if (sprite.velocity[1] > GameConfig.lives) {
                            sprite.velocity[1] = GameConfig.lives;
                        }

                        int particleX = x;
                        int particleY = y;
                        // Kind 9 ends in the bottom 32 px only while falling, so it can still rise
                        // out of that band.
                        if (y >= GameCanvas.screenHeight - 32 && sprite.velocity[1] > 0) {
                            spawnParticle(0, particleX - enemies[0].getBodyWidth() / 2, particleY - enemies[0].getBodyHeight(), false);
                            sprite.alive = false;
                        }
                        break;
                    }
                    case 15: {
                        int hit;
                        if ((hit = interactWithSprite(sprite, 1)) != -1) {
                            spawnParticle(0, x, y, true);
                            sprite.alive = false;
                        }

                        moveSprite(sprite, sprite.moveOffsets[0], player.posY - player.getHeight(), true, true, true);
                        sprite.facingLeft = sprite.velocity[0] > 0;
                        if (sprite.kind == 15) {
                            spawnParticle(5, sprite.getX() - (sprite.getWidth() * sprite.direction[0] >> 1), sprite.getY() - (sprite.getHeight() * sprite.direction[1] >> 1), true);
                        }

                        // Clearing moveByVelocity keeps the shared velocity step below from also
                        // moving this sprite.
                        moveByVelocity = 0;
                        break;
                    }
                    case 19:
                    case 24: {
                        int hit;
                        if ((hit = interactWithSprite(sprite, 1)) != -1) {
                            spawnParticle(0, x, y, true);
                            sprite.alive = false;
                        }
                        break;
                    }
                    case 20: {
                        sprite.advance();
                        sprite.velocity[1] += 5120;
                        if (sprite.velocity[1] > GameConfig.lives) {
                            sprite.velocity[1] = GameConfig.lives;
                        }

                        int particleX = x;
                        int particleY = y;
                        if (getGroundOffset(sprite) != -1) {
                            spawnParticle(0, particleX - enemies[0].getBodyWidth() / 2, particleY - enemies[0].getBodyHeight(), false);
                            sprite.alive = false;
                        }
                        break;
                    }
                    case 21: {
                        // For kind 21, velocity[1] is kept as a magnitude in 0..cameraOffset and
                        // direction[1] carries the sign. When the magnitude would go negative it
                        // is clamped to 0 and the direction flips.
                        sprite.velocity[1] += Game.bounceStep / 3 * sprite.direction[1];
                        if (sprite.velocity[1] < 0) {
                            sprite.velocity[1] = 0;
                            sprite.direction[1] = (byte) (-sprite.direction[1]);
                        } else if (sprite.velocity[1] > GameConfig.cameraOffset) {
                            sprite.velocity[1] = GameConfig.cameraOffset;
                        }

                        moveByVelocity = 0;
                        sprite.posX += sprite.velocity[0];
                        sprite.posY += sprite.velocity[1] * sprite.direction[1];
                        int groundOffset;
                        // A ground hit also flips direction and lifts the sprite by the overlap,
                        // so it cannot stay inside the floor.
                        if ((groundOffset = getGroundOffset(sprite)) != -1) {
                            sprite.direction[1] = (byte) (-sprite.direction[1]);
                            sprite.posY -= groundOffset;
                        }
                        break;
                    }
                    case 22: {
                        int hit;
                        if ((hit = interactWithSprite(sprite, 1)) != -1) {
                            spawnParticle(0, x, y, true);
                            sprite.alive = false;
                        } else if (isSolidTile(centerX, centerY)) {
                            spawnParticle(0, x, y, true);
                            sprite.alive = false;
                        }

                        moveSprite(sprite, sprite.moveOffsets[0], player.posY - player.getHeight(), true, true, true);
                        int[] heading;
                        // heading is the same array as buttonTimers. The frame choice below reads
                        // its index 2 after setDirection.
                        setDirection(heading = buttonTimers, 0, 0, sprite.velocity[0], sprite.velocity[1]);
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
                    case 25: {
                        sprite.velocity[1] += Game.bounceStep / 3;
                        if (sprite.velocity[1] > GameConfig.cameraOffset) {
                            sprite.velocity[1] = GameConfig.cameraOffset;
                        }

                        moveByVelocity = 0;
                        sprite.posX += sprite.velocity[0];
                        sprite.posY += sprite.velocity[1];
                        int groundOffset;
                        if ((groundOffset = getGroundOffset(sprite)) != -1) {
                            sprite.alive = false;
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (moveByVelocity != 0) {
                    sprite.posX += sprite.velocity[0];
                    sprite.posY += sprite.velocity[1];
                    // Sprites with gravity get an extra random downward step on top of their
                    // velocity.
                    if (sprite.affectedByGravity) {
                        sprite.posY += MathUtil.randomUpTo(Game.fallSpeed);
                    }
                }

                // drop sprites that left the screen
                if (sprite.kind != 23) {
                    x = sprite.getX();
                    y = sprite.getY();
                    if (x < -sprite.getWidth() || x > GameCanvas.screenWidth + sprite.getWidth() || y < -sprite.getHeight() || y > GameCanvas.screenHeight + sprite.getHeight()) {
                        sprite.alive = false;
                    }
                }
            }
        }
    }

    private static final void updateShooting() {
        player.frame = currentFrame();
        // Firing only happens once animFrame2 has reached animLength with animEnabled set.
        if (animFrame2 == animLength && animEnabled != 0) {
            // fire every fourth frame, alternating the muzzle offset
            if (animFrame % 4 == 0) {
                int offset = 0;
                // The burst offset cycles with animFrame/4 % 3. A value of 1 gives (2-3)*4 = -4
                // and 2 gives (4-3)*4 = +4. Both 0 and animFrame 0 leave it at 0. So a burst at
                // animFrame 0, 4, 8, 12, 16 fires at offsets 0, -4, +4, 0, -4.
                if (animFrame != 0 && (offset = animFrame / 4 % 3) != 0) {
                    offset = (offset * 2 - 3) * 4;
                }

                switch (actionMode) {
                    case 2: {
                        int frame = currentFrame();
                        int shotX = player.muzzleXa(frame, 0) + offset;
                        int shotY = player.muzzleYa(frame, 0);
                        int speedX = 0;
                        int speedY = -GameConfig.healthMax;
                        collide(fireCooldown, shotX, shotY, 0, speedY, true);
                        break;
                    }
                    case 4: {
                        int frame = currentFrame();
                        int shotX = player.muzzleXa(frame, 0) + offset;
                        int shotY = player.muzzleYb(frame, 0);
                        int speedX = 0;
                        int speedY = GameConfig.healthMax;
                        collide(fireCooldown, shotX, shotY, 0, speedY, true);
                        break;
                    }
                    case 5: {
                        int frame = currentFrame();
                        int shotX = player.muzzleXb(frame, 0);
                        int shotY = player.muzzleYc(frame, 0) + offset;
                        int speedX = GameConfig.timeoutFrames;
                        if (player.facingLeft) {
                            speedX = -speedX;
                        }

                        int speedY = 0;
                        collide(fireCooldown, shotX, shotY, speedX, 0, true);
                        break;
                    }
                    case 8: {
                        int frame = currentFrame();
                        int shotX = player.muzzleXb(frame, 0) + offset;
                        int shotY = player.muzzleYa(frame, 0);
                        int speedX = player.facingLeft ? -GameConfig.timeoutFrames : GameConfig.timeoutFrames;
                        int speedY = -GameConfig.healthMax;
                        collide(fireCooldown, shotX, shotY, speedX, speedY, true);
                        break;
                    }
                    default:
                        break;
                }
            }

            int nextFrame;
            // Only fireCooldown 1 in modes other than 1, 6 and 7 (not alternate, or mode 5) turns
            // into a burst: animFrame counts up to 20, with a shot on each multiple of 4. Every
            // other case resets animFrame to 0 and fires once.
            if (fireCooldown == 1) {
                if (actionMode == 1 || actionMode == 6 || actionMode == 7) {
                    nextFrame = 0;
                } else if (!player.alternate || actionMode == 5) {
                    animFrame++;
                    if (animFrame < 20) {
                        // Holds animFrame2 just below animLength while the burst runs, so the
                        // firing check at the top can pass again.
                        animFrame2 = animLength - 1;
                        return;
                    }
                    nextFrame = 0;
                } else {
                    nextFrame = 0;
                }
            } else {
                nextFrame = 0;
            }

            animFrame = nextFrame;
        }
    }

    /**
     * The frame changes only in phase 0. Otherwise player.frame is returned unchanged. Every table
     * lookup uses animFrame2 or frameCounter as the index, so these must stay within the table
     * lengths.
     */
    private static final int currentFrame() {
        int frame = player.frame;
        if (phase == 0) {
            int result;
            // Modes 6 and 7 take priority over jump, alternate and damage frames.
            if (actionMode == 6) {
                return result = GameStage.cloudFrames[animFrame2];
            }

            if (actionMode == 7) {
                return result = GameStage.cloudSteps[animFrame2];
            }

            if (player.actionState != 0) {
                // actionState 1..3 adds 0..2 to the base frame. Mode 4 ignores the offset, and an
                // unlisted mode gives frame 100. Any other actionState keeps the current frame.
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

                if (offset >= 0) {
                    switch (actionMode) {
                        case 1:
                            frame = GameStage.trainFrames[animFrame2] + offset;
                            break;
                        case 2:
                            frame = GameStage.tunnelSteps[animFrame2] + offset;
                            break;
                        case 3:
                            frame = GameStage.trainSteps[animFrame2] + offset;
                            break;
                        case 4:
                            frame = GameStage.tunnelFrames[animFrame2];
                            break;
                        case 5:
                            frame = GameStage.hazardA[animFrame2] + offset;
                            break;
                        case 8:
                            frame = GameStage.hazardB[animFrame2] + offset;
                            break;
                        case 9:
                            frame = GameStage.hazardC[animFrame2] + offset;
                            break;
                        default:
                            frame = 100;
                            break;
                    }
                }
            } else if (player.alternate) {
                switch (actionMode) {
                    case 1:
                        frame = GameStage.pickupB[animFrame2];
                        break;
                    case 3:
                        frame = GameStage.pickupC[animFrame2];
                        break;
                    case 5:
                        frame = GameStage.pickupA[animFrame2];
                        break;
                    default:
                        frame = GameStage.bulletGroupC[frameCounter];
                        break;
                }
            } else if (damageTimer == 1) {
                switch (actionMode) {
                    case 1:
                        frame = GameStage.spawnC[animFrame2] + frameCounter;
                        break;
                    case 2:
                        frame = GameStage.spawnA[animFrame2] + frameCounter;
                        break;
                    case 3:
                        frame = GameStage.spawnD[animFrame2] + frameCounter;
                        break;
                    case 5:
                        frame = GameStage.spawnB[animFrame2] + frameCounter;
                        break;
                    case 8:
                        frame = GameStage.spawnE[animFrame2] + frameCounter;
                        break;
                    default:
                        frame = GameStage.enemyGroupA[frameCounter];
                        break;
                }
            } else if (damageTimer == 0) {
                switch (actionMode) {
                    case 1:
                        frame = GameStage.bulletGroupB[animFrame2];
                        break;
                    case 2:
                        frame = GameStage.bossPhaseA[animFrame2];
                        break;
                    case 3:
                        frame = GameStage.bulletGroupA[animFrame2];
                        break;
                    case 5:
                        frame = GameStage.bossPhaseB[animFrame2];
                        break;
                    default:
                        if (levelComplete) {
                            frame = GameStage.phaseB[frameCounter];
                        } else {
                            frame = GameStage.phaseA[frameCounter];
                        }
                        break;
                }
            }
        }

        return frame;
    }

    /**
     * Lifts the player out of the ground by groundOffset and ends the jump. Modes 4 and 9 end on
     * landing.
     */
    private static final void landPlayer(int groundOffset) {
        player.setY(player.getY() - groundOffset);
        player.actionState = 0;
        player.actionTimer = 0;
        player.dirty = true;
        if (actionMode == 4 || actionMode == 9) {
            actionMode = 0;
            animFrame = 0;
        }
    }

    private static final void updatePlayer2() {
        // lastFrame also drives the blink in renderPlayer, so the checkpoint flag and the blinking
        // end on the same frame.
        if (Game.frameCount >= lastFrame) {
            atCheckpoint = false;
        }

        if (phase == 0) {
            // lives is rewritten every tick from player.alternate.
            lives = player.alternate ? 3 : 6;
            // gameOverFlag -1 means no countdown. Otherwise the stage advances once the counter
            // passes cloudSteps.length + 20, e.g. past 30 with 10 entries.
            if (gameOverFlag != -1) {
                gameOverFlag++;
                if (gameOverFlag > GameStage.cloudSteps.length + 20) {
                    advanceStage();
                    return;
                }
            }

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
                        player.actionTimer = 5;
                        player.actionState = 2;
                    }
                } else {
                    player.actionState = 2;
                }

                ++player.actionTimer;
            }

            int groundOffset = getGroundOffsetAtPlayer();
            // damageTimer 7 ignores platforms, leaving only groundY to stop a fall.
            if (phase == 0 && damageTimer == 7) {
                groundOffset = -1;
            }

            // groundY is the lowest position. The exit flag and standing frame are reset only when
            // no game-over countdown is running.
            if (player.posY >= groundY) {
                player.posY = groundY;
                if (player.actionState > 0) {
                    landPlayer(0);
                    if (gameOverFlag == -1) {
                        player.exitFlag = -1;
                        player.frame = GameStage.phaseA[0];
                    }
                }

                player.dirty = true;
            } else if (groundOffset == -1 && player.actionState == 0) {
                player.actionState = 3;
                player.actionTimer = 8;
            } else if (groundOffset == -1 && player.actionState != 1 && player.posY < groundY) {
                player.setY(player.getY() + Game.fallSpeed);
            }

            // Ground is sampled again after moving. A rising player (state 1) passes up through
            // platforms.
            if ((groundOffset = getGroundOffsetAtPlayer()) != -1 && player.actionState != 1) {
                landPlayer(groundOffset);
            }
        }

        int hit;
        if ((hit = interactWithSprite(player, 0)) != -1) {
            Sprite enemy;
            if ((enemy = activeEnemies[hit]).kind == 23) {
                int slotCount = 1;
                if (player.slots != null) {
                    slotCount = player.slots.length;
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
                    // Each segment covers 2/16 of the diagonal and overlaps the next by 1/16.
                    // Fourteen of them span 0 to 15/16. For example, with dx = 32 the first runs
                    // 0..4 and the last 26..30.
                    int x0 = left + (i * dx >> 4);
                    int x1 = left + ((i + 2) * dx >> 4);
                    int y0 = top + (i * dy >> 4);
                    int y1 = top + ((i + 2) * dy >> 4);
                    // dx can be negative, so the x ends are ordered to keep the overlap test below
                    // in x0 <= x1 form.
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
                        // Axis-aligned overlap against every hit box of the player. Any single box
                        // is enough.
                        if (x0 <= boxRight && x1 >= boxLeft && y0 <= boxBottom && y1 >= boxTop) {
                            collision = true;
                        }
                    }
                }

                // A kind 23 sprite counts only when a diagonal segment meets a player box. Every
                // other kind counts as soon as interactWithSprite reports a hit.
                if (!collision) {
                    return;
                }
            }

            // The sprite's kind indexes GameConfig.tableS, so every kind that can be hit needs an
            // entry there.
            countdownTimer(GameConfig.tableS[activeEnemies[hit].kind]);
        }
    }

    public static final void tick() {
        try {
            switch (gameState) {
                case 0:
                    spawnEnemies();
                    updateSpawnState();
                    updateState();
                    updatePlayer2();
                    updateShooting();
                    updateAllSprites();
                    updateSprites();
                    updateEntities();
                    updateParticles();
                    updateSprites2();
                    // Offsets wrap at the image width shifted left by 8. scrollSpeed is shifted by
                    // only 7, so the layer moves half as far. For example, width 100 and
                    // scrollSpeed 300 give -(38400 % 25600) = -12800. Java % keeps the dividend's
                    // sign.
                    if (topImageWidth > 0) {
                        int scrollOff;
                        if (loopCounter == 0) {
                            scrollOff = -((Game.scrollSpeed << 7) % (topImageWidth << 8));
                        } else {
                            scrollX += loopCounter;
                            scrollOff = scrollX % (topImageWidth << 8);
                        }

                        scrollX = scrollOff;
                        if (bottomImageWidth != 0) {
                            int scrollOff2;
                            if (hudAlpha == 0) {
                                scrollOff2 = -((Game.scrollSpeed << 7) % (bottomImageWidth << 8));
                            } else {
                                scrollY += hudAlpha;
                                scrollOff2 = scrollY % (bottomImageWidth << 8);
                            }

                            scrollY = scrollOff2;
                        }
                    }

                    player.advance();
                    updateScroll();
                    // The stage ends when the player is within half a screen of boundaryX and
                    // every active actor is kind 17 among the 25 slots checked, or when
                    // activeActorCount is 0.
                    if (player.posX >= boundaryX - (GameCanvas.screenWidth >> 1)) {
                        if (activeActorCount != 0) {
                            int count = 0;
                            for (int i = 0; i < 25; i++) {
                                if (sprites[i].active && sprites[i].kind == 17) {
                                    count++;
                                }
                            }

                            if (activeActorCount == count) {
                                beginStage();
                            }
                        } else {
                            beginStage();
                        }
                    }

                    bossIntro = true;
                    if (0 != Game.hitPauseTimer) {
                        Game.hitPauseTimer--;
                    }

                    if (climbState == -2) {
                        climbState = -1;
                        break;
                    }
                    return;
                case 2:
                case 5:
                    updateState();
                    break;
                case 4:
                case 9:
                    updateAllSprites();
                    updateSprites();
                    updateParticles();
                    updateSprites2();
                    player.advance();
                    // When timers[3] reaches 0, state 9 returns to 2 and clears the background
                    // layer, and state 4 moves on to the menu or results.
                    if (Game.timers[3] == 0) {
                        if (gameState == 9) {
                            Game.timers[6] = 0;
                            topImageWidth = 0;
                            overlayImage = null;
                            gameState = 2;
                            break;
                        }

                        if (gameState == 4) {
                            keyCount = score;
                            if (Game.menuMode == 0) {
                                Game.openMenu();
                                break;
                            }

                            Game.openResults();
                            initLevelStats();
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

    private static final void renderPlayer(Graphics graphics) {
        // blink while invulnerable
        if (lastFrame > Game.frameCount && Game.frameCount % 2 == 0) {
            return;
        }
        player.paint(graphics);
    }

}
