package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private static final Random random = new Random();
    private static int counter;
    private static int phase;
    private static int offsetX;
    private static int offsetY;
    private static int baseY;
    private static Image backgroundImage;
    private static int stage;
    private static boolean sceneReady;
    private static short[] tile;
    private static byte[] tileMap;
    private static short[] backTile;
    private static byte[] backTileMap;
    private static byte[] layerData;
    private static boolean[] slotUsed;
    public static boolean[] enemyFlags;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    private static byte[] enemyTimers;
    public static Sprite player;
    private static Sprite[] playerShots;
    private static Sprite[] effects;
    public static Sprite[] sprites;
    private static Sprite[] animations;
    private static Sprite[] enemyShots;
    public static int activeActorCount;
    public static int killCount;
    public static int bonusCount;
    public static final int[] aimResult = new int[4];
    public static int lives;
    public static int waveIndex;
    private static boolean initialized = false;
    public static int animFrame;
    public static int spawnFrame = 0;
    public static int spawnIndex = 0;
    public static int scoreBonus = 0;
    public static int selectedIndex = -1;
    private static boolean finished = false;

    private static void updateActor(int slot) {
        Sprite actor;
        int shotSlot;
        if ((shotSlot = sprHit(actor = sprites[slot], 1)) != -1) {
            Sprite shot = playerShots[shotSlot];
            damageActor(slot, EnemyData.shotDamage[shot.type]);
            if (actor.type == 26 || actor.type == 25) {
                int part = shot.hitPart;
                boolean partDestroyed = false;
                // && binds tighter than ||. Type 26 tracks health for parts 0 to 3 and type 25 for
                // parts 0 to 2. Higher part indices take only the overall damage above.
                if (part <= 3 && actor.type == 26 || part <= 2 && actor.type == 25) {
                    // each part keeps a 6-bit health value, starting at bit 8
                    int health = actor.partHealth >> 8 + part * 6 & 0x3f;
                    // A part already at zero goes to -1, is clamped back to 0 and reports
                    // destroyed again on every later hit. The frame checks below make each
                    // broken-part change happen only once.
                    if (--health <= 0) {
                        partDestroyed = true;
                        health = 0;
                    }
                    // Clear the part's six bits before OR-ing the new value in, or old and new
                    // bits would mix. Part 3 of type 26 reaches bits 26 to 31, which includes the
                    // sign bit.
                    actor.partHealth &= ~(63 << 8 + part * 6);
                    actor.partHealth |= health << 8 + part * 6;
                }
                // Three hits on part 2 while the turret is showing and not yet broken start effect
                // 39 and hide the turret. Effect 39 counts frames[5] down to 12, then clears
                // itself and sets frames[5] to 15.
                if (actor.type == 26 && part == 2 && actor.effectState != 39 && actor.frames[2] != 6 && actor.parts[0].visible) {
                    actor.hitCount++;
                    if (actor.hitCount >= 3) {
                        actor.effectState = 39;
                        actor.parts[0].visible = false;
                    }
                }
                if (partDestroyed) {
                    if (actor.type == 26) {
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
                    } else if (actor.type == 25) {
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
        if (Game.frame >= actor.nextActionFrame) {
            timerDone = true;
        }
        if (actor.type == 25) {
            int nextState = -1;
            if (actor.state == 13) {
                moveToward(actor, Game.scrollX + (Screen.width >> 1), 0, true, false, false);
                actor.moveMode = 0;
                int width = actor.getWidth();
                spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                actor.timer++;
                // The actor drifts toward the screen centre for 9 frames, then spends 5 more in
                // state 14 before it is released.
                if (actor.timer > 8) {
                    actor.state = 14;
                    actor.timer = 0;
                }
            } else if (actor.state == 14) {
                actor.moveMode = 0;
                actor.timer++;
                int width = actor.getWidth();
                spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                if (actor.timer >= 5) {
                    actor.parts[0].active = false;
                    actor.parts[1].active = false;
                    // Type 25's two parts were counted as active actors, so the count drops by 2
                    // here. Type 26's four parts drop it by 4. The return skips applyInput for the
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
                    // Sinking and rising are each limited to 16 below or above baseY.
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
                if (actor.state == 22) {
                    int cannon = 2;
                    // The barrel frame set on an earlier frame picks which cannon offset the shot
                    // leaves from. Frames 6 to 10 map to cannons 4 to 0, and any other frame uses
                    // the centre cannon 2.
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
                        // Horizontal speed is scaled so the shot falls 150 units per unit of
                        // vertical gap, measured from the centre cannon. For example, dx 60 and dy
                        // 100 give a slope of 90.
                        int slope = (player.x - (actor.x + EnemyData.cannonOffsetX[2])) * 150 / (actor.y - player.y);
                        spawnBullet(23, actor.x - Game.scrollX + EnemyData.cannonOffsetX[cannon], actor.y - Game.scrollY + EnemyData.cannonOffsetY[cannon], FixedMath.toFixed(slope), -FixedMath.toFixed(150), false);
                        nextState = 23;
                        actor.nextActionFrame = Game.frame + 50;
                    } else {
                        // turn the cannon towards the player
                        int dx;
                        boolean barrelVisible;
                        // The cannon uses five aim bands: beyond ±80, beyond ±32, and the middle.
                        // The barrel part is drawn only when aimed straight.
                        if ((dx = player.x - (actor.x + EnemyData.cannonOffsetX[2])) < -80) {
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
                    // Volleys grow from 3 shots (0, ±30) to 4 (±10, ±30) to 5 (0, ±20, ±40). All
                    // use the same speed from one muzzle offset.
                    if (timerDone) {
                        int speed = FixedMath.toFixed(10);
                        int spread = FixedMath.toFixed(30);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, 0, -speed, false);
                        int vx = FixedMath.fromFixed(FixedMath.sin(spread, false) * speed);
                        int vy = FixedMath.fromFixed(FixedMath.cos(spread, false) * speed);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, vx, -vy, false);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -vx, -vy, false);
                        nextState = 16;
                        actor.nextActionFrame = Game.frame + 30 + randomInt(15);
                        actor.targetPos[0] = player.x - 50;
                        actor.moveMode = 1;
                    }
                } else if (actor.state == 16) {
                    if (timerDone) {
                        int speed = FixedMath.toFixed(10);
                        int spread;
                        int vx = FixedMath.fromFixed(FixedMath.sin(spread = FixedMath.toFixed(10), false) * speed);
                        int vy = FixedMath.fromFixed(FixedMath.cos(spread, false) * speed);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, vx, -vy, false);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -vx, -vy, false);
                        int wideSpread;
                        int wideVx = FixedMath.fromFixed(FixedMath.sin(wideSpread = FixedMath.toFixed(30), false) * speed);
                        int wideVy = FixedMath.fromFixed(FixedMath.cos(wideSpread, false) * speed);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, wideVx, -wideVy, false);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -wideVx, -wideVy, false);
                        nextState = 17;
                        actor.nextActionFrame = Game.frame + 30 + randomInt(15);
                        actor.targetPos[0] = player.x - 50;
                        actor.moveMode = 1;
                    }
                } else if (actor.state == 17) {
                    if (timerDone) {
                        int speed = FixedMath.toFixed(10);
                        int spread = FixedMath.toFixed(20);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, 0, -speed, false);
                        int vx = FixedMath.fromFixed(FixedMath.sin(spread, false) * speed);
                        int vy = FixedMath.fromFixed(FixedMath.cos(spread, false) * speed);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, vx, -vy, false);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -vx, -vy, false);
                        int wideSpread;
                        int wideVx = FixedMath.fromFixed(FixedMath.sin(wideSpread = FixedMath.toFixed(40), false) * speed);
                        int wideVy = FixedMath.fromFixed(FixedMath.cos(wideSpread, false) * speed);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, wideVx, -wideVy, false);
                        spawnBullet(24, actor.x - Game.scrollX + 45, actor.y - Game.scrollY - 90, -wideVx, -wideVy, false);
                        nextState = 19;
                    }
                } else if (actor.state != 19 && actor.state != 21) {
                    if (timerDone) {
                        if (randomInt(100) > 50) {
                            nextState = 24;
                            actor.nextActionFrame = Game.frame + 50;
                        } else {
                            nextState = 20;
                        }
                    } else {
                        actor.gravity = false;
                    }
                } else if (actor.parts[1].y < 40) {
                    actor.parts[1].y += 2;
                } else {
                    actor.parts[1].y = 40;
                    actor.parts[1].visible = false;
                    if (actor.state == 19) {
                        nextState = 25;
                        actor.nextActionFrame = Game.frame + 50;
                    } else {
                        nextState = 11;
                        actor.nextActionFrame = Game.frame + randomInt(45);
                    }
                }
            } else if (actor.parts[1].y > 0) {
                actor.parts[1].y -= 2;
            } else {
                actor.parts[1].y = 0;
                nextState = actor.state == 18 ? 15 : 22;
                actor.nextActionFrame = Game.frame + randomInt(15);
            }
            if (nextState != -1) {
                actor.state = nextState;
                // Entering a raise state resets parts[1] to the lowered y of 40 so the raise
                // always starts from the same place.
                switch (nextState) {
                    case 18:
                        actor.parts[1].visible = true;
                        actor.parts[1].y = 40;
                        actor.parts[1].frame = 12;
                        actor.targetPos[0] = player.x - 50;
                        actor.moveMode = 1;
                        break;
                    case 20:
                        actor.parts[1].visible = true;
                        actor.parts[1].y = 40;
                        actor.parts[1].frame = 11;
                        actor.targetPos[0] = player.x - 50;
                        actor.moveMode = 1;
                        break;
                    case 21:
                        actor.parts[1].visible = true;
                        actor.parts[1].frame = 11;
                        actor.parts[0].frame = 8;
                        actor.moveMode = 1;
                        actor.targetPos[0] = player.x - 50;
                        break;
                    case 22:
                        actor.moveMode = 0;
                        break;
                    default:
                        break;
                }
            }
            if (actor.moveMode == 1) {
                moveToward(actor, actor.targetPos[0], 0, true, false, false);
            }
            return;
        }
        if (actor.type == 26) {
            int nextState = -1;
            if (actor.state != 34) {
                actor.frames[4]++;
                if (actor.frames[4] >= 12) {
                    actor.frames[4] = 8;
                }
            } else {
                timerDone = false;
            }
            actor.parts[0].update();
            if (actor.state == 33) {
                actor.gravity = true;
                actor.moveMode = 0;
                int width = actor.getWidth();
                spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                int groundOffset;
                // findGround returns -1 until ground lies below. The offset then snaps the actor
                // onto it before the final burst state.
                if ((groundOffset = findGround(actor)) > -1) {
                    actor.grounded = true;
                    actor.setY(actor.getY() + groundOffset);
                    actor.state = 34;
                    actor.timer = 0;
                }
            } else if (actor.state == 34) {
                actor.moveMode = 0;
                actor.timer++;
                int width = actor.getWidth();
                spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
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
                    actor.parts[0].flipY = true;
                    actor.parts[0].x = -29;
                    actor.parts[0].y = -29;
                    actor.parts[0].visible = true;
                    actor.state = 36;
                    actor.nextActionFrame = Game.frame + 75;
                }
            } else if (actor.state == 36) {
                if (timerDone) {
                    nextState = 37;
                } else if (actor.x - Game.scrollX > Screen.width / 2 && Game.frame % 3 == 0) {
                    spawnBullet(21, actor.x - Game.scrollX - 60, actor.y - Game.scrollY + 0, 0, 1, false);
                }
                actor.moveMode = 1;
                actor.targetPos[0] = Game.scrollX + Screen.width;
                actor.targetPos[1] = 64;
            } else if (actor.state == 38) {
                int step;
                // This reverses state 37. From 0 it steps down by 2 until y reaches -22 (step
                // -11), then both parts hide and the actor returns to state 31.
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
                if (actor.state == 37) {
                    int step;
                    // Each frame raises parts[3].y by 2 toward 0, and parts[2] stays 18 above it.
                    // For example, y -20 gives step -9, so parts[3].y is -18 and parts[2].y is 0.
                    // From -20 this takes 10 frames before the drop shot.
                    if ((step = actor.parts[3].y / 2) < 0) {
                        step++;
                        actor.parts[2].y = 18 + 2 * step;
                        actor.parts[3].y = 2 * step;
                    } else {
                        spawnBullet(22, actor.x - Game.scrollX, actor.y - Game.scrollY, 0, 1, false);
                        nextState = 38;
                        actor.parts[2].visible = false;
                    }
                    actor.moveMode = 1;
                    actor.targetPos[0] = Game.scrollX + Screen.width;
                    actor.targetPos[1] = 48;
                } else {
                    if (timerDone) {
                        // Reopen the turret (state 35) only if it was closed by effect 39 and that
                        // effect has ended, and only if part 2 still stands. Otherwise go straight
                        // to the flight pass.
                        nextState = !actor.parts[0].visible && actor.effectState == 0 && actor.frames[2] != 6 ? 35 : 36;
                    }
                    actor.gravity = false;
                    actor.moveMode = 1;
                    actor.targetPos[0] = player.x;
                    actor.targetPos[1] = 80;
                }
            }
            if (actor.effectState == 39) {
                int width = actor.parts[0].getWidth();
                spawnEffect(0, -29 + actor.getX() + randomInt(width) - (width >> 1), -29 + actor.getY() - randomInt(actor.parts[0].getHeight()), false);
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
                    actor.nextActionFrame = Game.frame + 75;
                    actor.hitCount = 0;
                    actor.effectState = 0;
                } else if (nextState == 36) {
                    actor.nextActionFrame = randomInt(15) + Game.frame;
                } else if (nextState == 37) {
                    actor.parts[2].x = -25;
                    actor.parts[2].y = -2;
                    actor.parts[2].visible = true;
                    actor.parts[3].x = 0;
                    actor.parts[3].y = -20;
                    actor.parts[3].visible = true;
                    actor.nextActionFrame = Game.frame + 75;
                }
            }
            // the turret occasionally fires an aimed shot at the player
            if (actor.parts[0].visible && randomInt(100) < 15 && actor.parts[0].animId == -1) {
                // aim[2] indexes the muzzle and velocity tables and aim[3] says whether to flip.
                // The tables hold one facing. When the turret is not flipped, the x offset is
                // mirrored by adding twice muzzleX and vx is negated.
                int[] aim = aimResult;
                int originX = -29 + actor.x;
                int originY = -29 + actor.y;
                computeAim(aim, 0, 0, player.x - originX, player.y - originY);
                int angle = aim[2];
                actor.parts[0].setAnimation(15, SpriteData.shotAnimation, -angle, false);
                actor.parts[0].flipY = aim[3] != 0;
                int shotX = -29 + actor.getX() - SpriteData.muzzleX[angle];
                int shotY = -29 + actor.getY() - SpriteData.muzzleY[angle];
                int shotVx = -SpriteData.shotVelX[angle];
                int shotVy = SpriteData.shotVelY[angle];
                if (!actor.parts[0].flipY) {
                    shotX += SpriteData.muzzleX[angle] << 1;
                    shotVx = -shotVx;
                }
                spawnBullet(12, shotX, shotY, shotVx, shotVy, false);
            }
        } else {
            // Other types reset to image set 0 every frame before their parts update.
            actor.images = SpriteData.images[0];
            actor.frameRects = SpriteData.frameRects[0];
            actor.frameOffsets = SpriteData.frameOffsets[0];
            actor.parts[0].update();
            actor.parts[1].update();
            if (actor.state == 2) {
                if (Game.frame >= actor.nextActionFrame) {
                    // With 6 or more active actors, nextActionFrame is not advanced, so this check
                    // repeats every frame until the count drops. Assigning moveMode replaces the
                    // chase bits with 8 and 0x10.
                    if (activeActorCount < 6) {
                        actor.moveMode = 0;
                        actor.moveMode |= 8;
                        actor.moveMode |= 0x10;
                        actor.nextActionFrame = Game.frame + 75;
                    }
                } else if (actor.moveMode == 0) {
                    actor.moveMode |= 2;
                    actor.target = player;
                    actor.moveMode |= 4;
                    actor.velocity[0] = randomInt(50) * (Game.frame % 2 == 0 ? 1 : -1);
                    actor.velocity[1] = -150 - randomInt(20) * (Game.frame % 2 == 0 ? 1 : -1);
                }
            } else if (actor.state == 3) {
                actor.moveMode = 0;
                actor.gravity = true;
                int width = actor.getWidth();
                spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                int groundOffset;
                if ((groundOffset = findGround(actor)) > -1) {
                    actor.grounded = true;
                    actor.setY(actor.getY() + groundOffset);
                    actor.state = 4;
                    actor.timer = 0;
                }
            } else if (actor.state == 4) {
                actor.moveMode = 0;
                actor.timer++;
                int width = actor.getWidth();
                spawnEffect(0, actor.getX() + randomInt(width) - (width >> 1), actor.getY() - randomInt(actor.getHeight()), false);
                if (actor.timer >= 5) {
                    releaseActor(slot);
                    actor.parts[0].active = false;
                    actor.parts[1].active = false;
                    activeActorCount -= 2;
                    return;
                }
            } else if (actor.state == 0) {
                if (actor.moveMode == 0) {
                    actor.moveMode |= 1;
                    actor.nextActionFrame = Game.frame + 75;
                    actor.targetPos[0] = Game.scrollX + (Screen.width >> 1);
                    actor.targetPos[1] = Game.scrollY + (Screen.height >> 2);
                }
                int deltaX = actor.targetPos[0] - actor.x;
                // The approach ends after 75 frames, or once the actor is within 4 pixels of the
                // target horizontally, whichever comes first.
                if (Game.frame >= actor.nextActionFrame || deltaX > -4 && deltaX < 4) {
                    actor.moveMode = 0;
                    actor.state = 2;
                }
            }
        }
        // Type 25 returns earlier, so only type 26 and the remaining types reach this.
        applyInput(actor);
    }
}
