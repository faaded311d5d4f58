package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private static final Random random = new Random();

    private static int cameraX;

    private static Image spriteSheet;
    private static int bottomImageWidth;
    private static boolean flipBottomImage;
    private static short[] tileMap;
    private static short[] frameTiles;
    private static short[] deltas;
    private static byte[] animFrames;
    private static boolean[] activeFlags;

    public static boolean[] tileBlocked;

    public static Sprite player;
    private static byte[] animLengths;
    private static byte[] animSpeeds;
    private static byte[] animTimers;
    private static Sprite[] activeEnemies;
    private static Sprite[] enemies;
    public static Sprite[] sprites;
    private static Sprite[] blocks;

    public static int lives2;
    public static final int[] buttonTimers = new int[4];
    public static int gameState;

    public static int ammoCount2;
    public static int ammoFilled;
    public static int wave;
    public static boolean atCheckpoint;
    public static int climbState;

    public static int damageTimer = 0;
    public static int eventCount = 0;
    public static int bonusCount = 0;
    public static int targetIndex = -1;
    private static boolean sceneFlag = false;

    private static void updateSprite(int i) {
        Sprite s = sprites[i];
        // timers[0] is -1 while alive. Otherwise it counts up once per frame, and at 10 the actor
        // is released and this update stops, so no frame is advanced after release.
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
            Sprite r = activeEnemies[spr];
            damageSprite(i, GameConfig.tableS[r.kind]);
        }
        // The strict comparison means a new decision is taken the frame after nextActionFrame, not
        // on it.
        if (Game.frameCount > s.nextActionFrame) {
            // Within 16 pixels of either screen edge the sprite is forced into a move state;
            // otherwise there is a 35% chance of the state 7 attack.
            if (s.getX() > GameCanvas.screenWidth - 16) {
                s.state = 1;
                s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                s.setAnimation(1, StageData.menuFrames, StageData.menuFrames.length, true);
            } else if (s.getX() < 16) {
                s.state = 2;
                s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                s.facingLeft = true;
                s.setAnimation(1, StageData.menuFrames, StageData.menuFrames.length, true);
            } else {
                s.idleTicks = 0;
                if ((spr = randomInt(100)) < 35) {
                    s.state = 7;
                    s.nextActionFrame = Game.frameCount + randomInt(10) + 2;
                    s.setAnimation(2, StageData.menuSteps, StageData.menuSteps.length, false);
                }
            }
        }
        switch (s.state) {
            case 1:
                if (!moveActor(i, true, true, 2)) {
                    s.state = 0;
                    // Setting nextActionFrame to the current frame lets a fresh decision happen on
                    // the very next frame after a blocked move.
                    s.nextActionFrame = Game.frameCount;
                    s.setAnimation(0, StageData.tileMapE, StageData.tileMapE.length, true);
                }
                break;
            case 2:
                if (moveActor(i, false, true, 2)) {
                    s.idleTicks = 0;
                } else {
                    s.state = 0;
                    s.nextActionFrame = Game.frameCount;
                    s.setAnimation(0, StageData.tileMapE, StageData.tileMapE.length, true);
                }
                break;
            case 7:
                if (s.mode == -1) {
                    s.state = 0;
                    s.setAnimation(0, StageData.tileMapE, StageData.tileMapE.length, true);
                } else if (s.phase == 2) {
                    // setDirection leaves its result in buttonTimers[2], which indexes the
                    // jungleSpan tables. buttonTimers is shared, so read slot 2 straight after the
                    // call.
                    setDirection(buttonTimers, s.x, s.y, player.x, player.y);
                    int positionX = s.x - Game.scrollX;
                    int positionY = s.y - Game.scrollY - 17;
                    // The X speed starts negated and is flipped back when facing right, so the
                    // shot always travels away from the side it spawns on.
                    int spdRatioX = -StageData.jungleSpanA[buttonTimers[2]];
                    int spdRatioY = StageData.jungleSpanB[buttonTimers[2]];
                    if (s.facingLeft) {
                        // The shot spawns 34 pixels in front of the sprite and 17 pixels above its
                        // Y, in screen space (scroll already subtracted).
                        positionX -= 23 + 11;
                    } else {
                        positionX += 23 + 11;
                        spdRatioX = -spdRatioX;
                    }
                    collide(14, positionX, positionY, spdRatioX, spdRatioY, false);
                    s.nextActionFrame = Game.frameCount + randomInt(10) + 10;
                }
                break;
        }
        s.advanceFrame();
    }

    private static void updateFlyer(int i) {
        Sprite s = sprites[i];
        if (s.timers[0] != -1) {
            s.timers[0]++;
            int w = s.getFrameWidth();
            spawnEffect(0, s.getX() + randomInt(w) - (w >> 1), s.getY() - randomInt(s.getFrameHeight()), false);
            if (s.timers[0] >= 10) {
                releaseActor(i);
                return;
            }
        } else {
            int spr;
            if ((spr = interactWithSprite(s, 1)) != -1) {
                Sprite r = activeEnemies[spr];
                damageSprite(i, GameConfig.tableS[r.kind]);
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
                    // Kind 6 steps frames[1] by 2 modulo 8, so an even start cycles 0, 2, 4, 6.
                    // Kind 7 increments frames[1] until it reaches 5, then holds it.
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
                if (s.kind == 6) {
                    // Kind 6 fires once frames[0] reaches 6. Until then it steps by 2 modulo 8, so
                    // an odd starting value never reaches 6.
                    int n = s.frames[0];
                    if (n == 6) {
                        int x = s.getX() - 28;
                        int y = s.getY() - 40;
                        int spdX = -GameConfig.timeoutFrames;
                        if (!s.facingLeft) {
                            // Adding 56 mirrors the -28 offset to +28, so the shot spawns on the
                            // facing side.
                            x += 28 << 1;
                            spdX = GameConfig.timeoutFrames;
                        }
                        collide(11, x, y, spdX, 0, false);
                        s.state = 0;
                        s.nextActionFrame = Game.frameCount + randomInt(5) + 2;
                        return;
                    }
                    n += 2;
                    n %= 8;
                    s.frames[0] = (byte) n;
                } else if (s.kind == 7) {
                    int n = s.frames[1];
                    // Kind 7 counts frames[1] down and fires when it hits 1. Values below 1 keep
                    // decreasing and never fire.
                    if (n == 1) {
                        int x = s.getX() - 28;
                        int y = s.getY() - 40;
                        int spdX = -GameConfig.timeoutFrames;
                        if (!s.facingLeft) {
                            x += 28 << 1;
                            spdX = GameConfig.timeoutFrames;
                        }
                        collide(16, x, y, spdX, 0, false);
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
     * Maps flag bits to an animation kind, first match wins: bit 0 gives 1, then bit 3 gives 2,
     * then bit 4 gives 3, else 0. For example, flags 0b11001 gives 1, and 0b11000 gives 2.
     */
    private static int getKind(int flags) {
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

    private static void updateCharacter(int i) {
        Sprite s = sprites[i];
        int s_r;
        // Mode 2 is a finishing animation handled at the end of this method, so it is neither hit
        // nor given new AI.
        if (s.mode != 2 && (s_r = interactWithSprite(s, 1)) != -1) {
            Sprite r = activeEnemies[s_r];
            damageSprite(i, GameConfig.tableS[r.kind]);
        }
        if (s.mode != 2 && s.dying != 1) {
            // relay implies atk, and hurt2 implies special, so one flag can activate two
            // behaviours.
            boolean relay = (s.flags & 1) == 1;
            boolean magadd = (s.flags & 1 << 1) == 1 << 1;
            boolean special = (s.flags & 1 << 2) == 1 << 2;
            boolean atk = (s.flags & 1 << 3) == 1 << 3;
            boolean hurt = (s.flags & 1 << 4) == 1 << 4;
            boolean hurt2 = (s.flags & 1 << 5) == 1 << 5;
            if (hurt2) {
                special = true;
            }
            if (relay) {
                atk = true;
            }
            int kind = getKind(s.flags);
            int x = s.getX();
            // Both edge checks run independently. If the sprite is wider than half the screen both
            // can match, and the left-edge state 2 wins because it is assigned last.
            if (x > GameCanvas.screenWidth - s.getWidth()) {
                s.state = 1;
                s.nextActionFrame = Game.frameCount + 2;
            }
            if (x < s.getWidth()) {
                s.state = 2;
                s.nextActionFrame = Game.frameCount + 2;
            }
            if (x > 16 && x < GameCanvas.screenWidth - 16) {
                s.idleTicks = 0;
            }
            // Decision priority is hurt, then special, then relay, then magadd. Only the first set
            // flag is acted on.
            if (Game.frameCount > s.nextActionFrame) {
                if (hurt) {
                    s.mode = -1;
                    s.setAnimation(9, StageData.specialFrames, -kind, true);
                    s.state = 0;
                    updateFacing(i);
                    if (randomInt(100) < 25) {
                        s.state = 10;
                        // The direction from the sprite to the player picks both the animation and
                        // the shot's offset and speed table entries.
                        int dx = player.x - s.x;
                        int dy = player.y - s.y;
                        setDirection(buttonTimers, 0, 0, dx, dy);
                        int dir = buttonTimers[2];
                        s.setAnimation(15, StageData.tileMapD, -dir, false);
                        s.nextActionFrame = Game.frameCount + 3;

                        // dx and dy are reused here as the spawn position. When facing right,
                        // adding twice the offset turns -offset into +offset.
                        dx = s.getX() - StageData.jungleFrames[dir];
                        dy = s.getY() - StageData.jungleSteps[dir];

                        int spdRatioX = -StageData.jungleSpanA[dir];
                        int spdRatioY = StageData.jungleSpanB[dir];
                        if (!s.facingLeft) {
                            dx += StageData.jungleFrames[dir] << 1;
                            spdRatioX = -spdRatioX;
                        }

                        collide(12, dx, dy, spdRatioX, spdRatioY, false);
                    }
                } else if (special) {
                    s.mode = -1;
                    s.counter = 3;
                    s.state = 0;
                    updateFacing(i);
                    int spr;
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
                        s.setAnimation(5, StageData.fallFrames, StageData.fallFrames.length, false);
                        s.nextActionFrame = Game.frameCount + randomInt(10) + 15;
                    } else {
                        s.state = 0;
                        s.mode = -1;
                        s.setAnimation(9, StageData.specialFrames, -kind, true);
                        s.nextActionFrame = 5;
                    }
                } else if (relay) {
                    if (randomInt(100) < 50)
                        s.state = 7;
                    else
                        s.state = 8;
                    if (s.state == 7) {
                        if (isOnScreen(i))
                            s.setAnimation(6, StageData.hurtFrames, StageData.hurtFrames.length, false);
                    } else if (isOnScreen(i))
                        s.setAnimation(7, StageData.deathFrames, StageData.deathFrames.length, false);
                    s.nextActionFrame = Game.frameCount + randomInt(20);
                } else if (magadd) {
                    // Thresholds are absolute distances on each axis. Within 32 pixels on both
                    // axes gives state 3. Within 80 horizontally and 32 vertically, and not
                    // attacking, gives state 5 (30%) or state 4.
                    int dx = Math.abs(player.x - s.x);
                    int dy = Math.abs(player.y - s.y);
                    if (dx < 32 && dy < 32) {
                        s.state = 3;
                        s.nextActionFrame = Game.frameCount + 5;
                    } else if (dx < 80 && dy < 32 && !atk) {
                        if (randomInt(100) < 30) {
                            s.state = 5;
                            // The 999-frame delay effectively pins this state until
                            // nextActionFrame is reset, for example when the player moves more
                            // than 80 pixels away.
                            s.nextActionFrame = Game.frameCount + 999;
                        } else {
                            s.state = 4;
                            s.setAnimation(3, StageData.walkFrames, StageData.walkFrames.length, false);
                            s.nextActionFrame = Game.frameCount + 999;
                        }
                    } else {
                        int spr;
                        if ((spr = randomInt(3)) == 0) {
                            s.state = 1;
                        } else if (spr == 1) {
                            s.state = 2;
                        } else {
                            s.mode = -1;
                            s.setAnimation(9, StageData.specialFrames, -kind, true);
                            s.state = 0;
                        }
                        // After a random move choice the cooldown is reset so the sprite does not
                        // re-decide every frame.
                        resetCooldown(i);
                    }
                }
            }
            if (s.mode == 3) {
                s.advanceFrame();
            } else {
                switch (s.state) {
                    case 0:
                        s.mode = -1;
                        s.setAnimation(9, StageData.specialFrames, -kind, true);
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
                            if (x < -(s.getWidth() >> 1)) {
                                // raise the sprite until it can step again
                                boolean canupload = false;
                                while (!canupload) {
                                    s.y -= 16;
                                    canupload = canStep(s, false);
                                }
                                if (!canupload) {
                                    s.setAnimation(2, StageData.climbFrames, -kind, false);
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
                        // len is the horizontal distance between the two centres. For example, s
                        // at x 100 with width 20 has centre 110; the player at x 130 with width 16
                        // has centre 138; len is 28, which is inside the 32-pixel close range.
                        int len = Math.abs(s.x + s.getWidth() / 2 - (player.x + player.getWidth() / 2));
                        if (len < 32) {
                            if (randomInt(100) < 20) {
                                s.state = 3;
                                s.nextActionFrame = Game.frameCount + StageData.idleFrames.length + 2;
                                if (atk) {
                                    s.setAnimation(1, StageData.guardFrames, StageData.guardFrames.length, false);
                                } else
                                    s.setAnimation(1, StageData.idleFrames, StageData.idleFrames.length, false);
                                // When x values are equal the facing is left unchanged.
                                if (s.x > player.x) {
                                    s.facingLeft = true;
                                } else if (s.x < player.x) {
                                    s.facingLeft = false;
                                }
                            }
                            if (s.mode == 1 && s.phase == 5 && findOverlappingPart(s, player) != -1) {
                                countdownTimer(10);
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
                        // Beyond 80 pixels the chase ends and a new decision is taken on the next
                        // frame.
                        if (len > 80) {
                            s.nextActionFrame = Game.frameCount;
                        }
                        break;
                    }
                    case 4: {
                        boolean notColide;
                        if (s.x < player.x) {
                            if (notColide = moveActor(i, true, false, 4)) {
                                s.setAnimation(4, StageData.attackFrames, StageData.attackFrames.length, true);
                            } else {
                                s.state = 2;
                                resetCooldown(i);
                            }
                        } else {
                            if (notColide = moveActor(i, false, false, 4)) {
                                s.setAnimation(4, StageData.attackFrames, StageData.attackFrames.length, true);
                            } else {
                                s.state = 2;
                                resetCooldown(i);
                            }
                        }
                        break;
                    }
                    case 6:
                        if (s.mode == 5 && s.phase == 4) {
                            int y = s.getY() - s.getFrameHeight() / 2;
                            // Horizontal speed is a third of ammoMax, doubled when the player is
                            // more than 80 pixels away, using integer division. For example,
                            // ammoMax 9 gives 3 near and 6 far. Vertical speed is -(lives * 7) /
                            // 4, so lives 4 gives -7.
                            int spdRatioX = (Math.abs(s.x + s.getFrameWidth() / 2 - (player.x + player.getFrameWidth() / 2)) > 80
                                    ? GameConfig.ammoMax * 2 : GameConfig.ammoMax) / 3;
                            int spdRatioY = -(GameConfig.lives * 7) / 4;
                            int u;
                            if (!s.facingLeft) {
                                // The projectile leaves from two thirds of the frame width when
                                // facing right and one third when facing left.
                                u = s.getX() + s.getFrameWidth() * 2 / 3;
                            } else {
                                u = s.getX() + s.getFrameWidth() / 3;

                                spdRatioX = -spdRatioX;
                            }
                            // hurt2 swaps the projectile type from 9 to 20; the speed and position
                            // are the same.
                            if (hurt2) {
                                collide(20, u, y, spdRatioX, spdRatioY, false);
                            } else {
                                collide(9, u, y, spdRatioX, spdRatioY, false);
                            }
                        }
                        break;
                    case 7:
                        if (s.mode == -1) {
                            updateFacing(i);
                            s.counter = 16;
                        } else if (s.mode == 6 && s.phase == 1) {
                            // The shot spawns 10 pixels to the side the sprite faces, 30 pixels
                            // above its Y.
                            int shotX = s.getX() - 10;
                            int shotY = s.getY() - 30;
                            int spdX = -GameConfig.timeoutFrames;
                            if (!s.facingLeft) {
                                shotX += 20;
                                spdX = GameConfig.timeoutFrames;
                            }
                            collide(10, shotX, shotY, spdX, 0, false);
                        }
                        break;
                    case 8:
                        if (s.mode == -1) {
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
        // Modes 2 and 8 only play their animation out. Once advanceFrame leaves mode at -1, the
        // actor is released.
        if (s.mode == 2) {
            s.idleTicks = 0;
            s.advanceFrame();
            if (s.mode == -1) {
                releaseActor(i);
            }
        } else if (s.mode == 8) {
            s.advanceFrame();
            if (s.mode == -1) {
                releaseActor(i);
            }
        }
    }
}
