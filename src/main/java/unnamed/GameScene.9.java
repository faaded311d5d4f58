package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

	private static final Random random = new Random();

	private static int eventCounter;

	private static int x1;

	private static int y1;

	private static int x2;

	private static int y2;

	private static int scrollOffset;

	private static int gameMode;

	private static Image spriteSheet;

	private static int bottomImageWidth;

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

	public static boolean[] tileBlocked;

	private static byte[] animLengths;

	private static int enemyCount;

	private static byte[] entityTypeIds;

	private static byte[] animSpeeds;

	private static byte[] animTimers;

	private static byte[] enemyFlags;

	public static Sprite player;

	private static Sprite[] activeEnemies;

	private static Sprite[] spritePool;

	public static Sprite[] sprites;

	private static Sprite[] enemies;

	public static int activeActorCount;

	private static int comboCount;

	public static int animFrame;

	public static int score;

	private static int bulletsLeft;

	public static final int[] buttonTimers = new int[4];

	public static int sceneState;

	private static int aimAngle;

	private static int gameOverFlag;

	public static int ammoFilled;

	public static int overlaySize;

	public static boolean atCheckpoint;

	private static int levelIndex;

	public static int climbState;

	public static int damageTimer = 0;

	public static int actionMode = 0;

	public static int animFrame2 = 0;

	public static int frameCounter = 0;

	public static int animLength = 0;

	public static int cameraLock = 0;

	public static int selectedIndex = -1;

	private static boolean gameOver = false;

	/**
	 * States: 0 falls until ground or 10 frames, 1 hovers near the player and fires when on
	 * screen, 2 falls until ground or the left edge, and 3 lingers 5 frames and is then released.
	 * Only states 0 and 1 can be hit.
	 */
	private static void updateSprite2(final int i) {
		final Sprite sprite = GameScene.sprites[i];
		sprite.inputMask = 0;
		if ((sprite.state != 2) && (sprite.state != 3)) {
			final int hitIndex = GameScene.interactWithSprite(sprite, 1);
			if (hitIndex != -1) {
				final Sprite attacker = GameScene.activeEnemies[hitIndex];
				GameScene.damageSprite(i, GameConfig.tableS[attacker.type]);
			}
		}
		sprite.animate();
		if (sprite.state == 1) {
			if (Game.frameCount >= sprite.nextTime) {
				if ((sprite.centerX() > 0) && (sprite.centerX() < GameCanvas.screenWidth)) {
					// buttonTimers[0] and buttonTimers[1] serve here as scratch space for the
					// direction toward the player.
					GameScene.setDirection(GameScene.buttonTimers, sprite.x, sprite.y, GameScene.player.x, GameScene.player.y);
					GameScene.collide(13, sprite.centerX(), sprite.centerY(), GameScene.buttonTimers[0] * GameConfig.cameraLimit, GameScene.buttonTimers[1] * GameConfig.boundsLimit, false);
				}
				// Frame parity flips the sign, so the hover point alternates sides of the player.
				sprite.offset[0] = (GameScene.randomInt(60) * ((Game.frameCount % 2 == 0) ? 1 : -1));
				sprite.offset[1] = -(90 + (GameScene.randomInt(20) * ((Game.frameCount % 2 == 0) ? 1 : -1)));
				// randomInt(1) is -1 or 0, so the next shot comes 39 or 40 frames later.
				sprite.nextTime = ((Game.frameCount + 40) + GameScene.randomInt(1));
			} else {
				GameScene.moveSprite(sprite, GameScene.player.x + sprite.offset[0], GameScene.player.y + sprite.offset[1], true, true, false);
			}
		} else if (sprite.state == 2) {
			final int width = sprite.getWidth();
			GameScene.spawnParticle(0, (sprite.centerX() + GameScene.randomInt(width)) - (width >> 1), sprite.centerY() - GameScene.randomInt(sprite.getHeight()), false);
			final int groundOffset = GameScene.getGroundOffset(sprite);
			if ((groundOffset > -1) || (sprite.centerX() <= 0)) {
				sprite.launched = true;
				sprite.setCenterY(sprite.centerY() + groundOffset);
				sprite.state = 3;
				sprite.timer = 0;
			}
		} else if (sprite.state == 3) {
			sprite.timer = sprite.timer + 1;
			final int width = sprite.getWidth();
			GameScene.spawnParticle(0, (sprite.centerX() + GameScene.randomInt(width)) - (width >> 1), sprite.centerY() - GameScene.randomInt(sprite.getHeight()), false);
			if (sprite.timer >= 5) {
				GameScene.releaseActor(i);
			}
		} else if (sprite.state == 0) {
			sprite.timer = sprite.timer + 1;
			final int groundOffset = GameScene.getGroundOffset(sprite);
			if ((sprite.timer >= 10) || (groundOffset > -1)) {
				sprite.setCenterY(sprite.centerY() + groundOffset);
				sprite.state = 1;
				sprite.offset[0] = (GameScene.randomInt(40) * ((Game.frameCount % 2 == 0) ? 1 : -1));
				sprite.offset[1] = -(90 + (GameScene.randomInt(20) * ((Game.frameCount % 2 == 0) ? 1 : -1)));
			}
		}
	}

	private static void applyInput(final Sprite sprite) {
		int newX = 0;
		int newY = 0;
		boolean moved = false;
		// This undoes the last scroll step and replaces it with the capped fall speed, but only if
		// the sprite fell on the previous frame.
		if (sprite.wasFalling && (Game.fallSpeed > sprite.speedLimit[1])) {
			sprite.setCenterY(sprite.centerY() - Game.scrollStep);
			sprite.setCenterY(sprite.centerY() + MathUtil.toPixels(sprite.speedLimit[1] - 4096));
		}
		sprite.wasFalling = true;
		// Bits 1, 2 and 4 add their targets together, so several can steer at once. Bit 8 stops
		// the sprite and skips the fall correction on the next frame.
		if ((sprite.inputMask & 1) != 0) {
			newX += sprite.pushOffset[0];
			newY += sprite.pushOffset[1];
			moved = true;
		}
		if ((sprite.inputMask & 2) != 0) {
			newX += sprite.target.x;
			newY += sprite.target.y;
			moved = true;
		}
		if ((sprite.inputMask & 4) != 0) {
			newX += sprite.offset[0];
			newY += sprite.offset[1];
			moved = true;
		}
		if ((sprite.inputMask & 8) != 0) {
			sprite.wasFalling = false;
			sprite.velocity[0] = 0;
			sprite.velocity[1] = 0;
		}
		// Bit 16 runs children[0] through the states 0→1→(3 or 6)→2→0. State 2 ends the cycle by
		// clearing inputMask.
		if ((sprite.inputMask & 16) != 0) {
			if (sprite.children[0].state == 0) {
				sprite.children[0].state = 1;
				sprite.children[0].setAnimation(1, GameConfig.pathTable[1], GameConfig.pathTable[1].length, false);
			} else if (sprite.children[0].state == 1) {
				if (sprite.children[0].animState == -1) {
					// randomInt(100) > 20 holds for 79 of 100 values, so state 3 is chosen most of
					// the time.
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
					GameScene.collide(18, (sprite.x - Game.cameraX) + 4, (sprite.y - Game.cameraY) + 50, 0, 1, false);
				} else if (sprite.children[0].hitFrame == 30) {
					sprite.children[0].state = 2;
					sprite.children[0].setAnimation(2, GameConfig.pathTable[2], GameConfig.pathTable[2].length, false);
				}
			} else if (sprite.children[0].state == 3) {
				if (sprite.children[0].animState == -1) {
					// The child drops 5 pixels a frame. At 75 it is detached into world
					// coordinates and a fresh linked type-16 child takes its place.
					sprite.children[1].y = sprite.children[1].y + 5;
					if (sprite.children[1].y >= 75) {
						sprite.children[1].linked = false;
						sprite.children[1].x = sprite.children[1].x + sprite.x;
						sprite.children[1].y = sprite.y + 75;
						final int childIndex = GameScene.spawnActor(-1, 16, 0, 0);
						sprite.children[1] = GameScene.sprites[childIndex];
						sprite.children[1].linked = true;
						sprite.children[1].x = 0;
						sprite.children[1].y = 0;
						sprite.children[0].state = 2;
						sprite.children[0].setAnimation(2, GameConfig.pathTable[2], GameConfig.pathTable[2].length, false);
					}
				}
			} else if ((sprite.children[0].state == 2) && (sprite.children[0].animState == -1)) {
				sprite.children[0].state = 0;
				sprite.inputMask = 0;
			}
		}
		if (moved) {
			GameScene.moveSprite(sprite, newX, newY, true, true, false);
		}
	}

	/**
	 * isFixedPoint picks the units of x and y. When it is false, positions are pixels and the
	 * fixed-point velocity is converted with toPixels before it is added.
	 */
	private static void moveSprite(final Sprite sprite, final int targetX, final int targetY, final boolean applyX, final boolean applyY, final boolean isFixedPoint) {
		final int actualX = (isFixedPoint ? MathUtil.toPixels(sprite.x) : sprite.x);
		final int actualY = (isFixedPoint ? MathUtil.toPixels(sprite.y) : sprite.y);
		if (applyX) {
			sprite.moveDir[0] = 0;
			if (actualX < targetX) {
				sprite.moveDir[0] = 1;
				if (sprite.velocity[0] < 1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[0], sprite.accelStep[0], sprite.moveDir[0], 0);
				}
			} else if (actualX > targetX) {
				sprite.moveDir[0] = -1;
				if (sprite.velocity[0] > -1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[0], sprite.accelStep[0], sprite.moveDir[0], 0);
				}
			}
			// Friction is applied every frame, after any acceleration.
			GameScene.applyDrag(sprite.velocity, sprite.speedLimit[0], sprite.friction[0], sprite.moveDir[0], 0);
			sprite.x = sprite.x + (isFixedPoint ? sprite.velocity[0] : MathUtil.toPixels(sprite.velocity[0]));
		}
		if (applyY) {
			sprite.moveDir[1] = 0;
			if (actualY > targetY) {
				sprite.moveDir[1] = -1;
				if (sprite.velocity[1] < -1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[1], sprite.accelStep[1], sprite.moveDir[1], 1);
				}
			} else if (actualY < targetY) {
				sprite.moveDir[1] = 1;
				if (sprite.velocity[1] > 1) {
					GameScene.applyDrag(sprite.velocity, sprite.speedLimit[1], sprite.accelStep[1], sprite.moveDir[1], 1);
				}
			}
			GameScene.applyDrag(sprite.velocity, sprite.speedLimit[1], sprite.friction[1], sprite.moveDir[1], 1);
			sprite.y = sprite.y + (isFixedPoint ? sprite.velocity[1] : MathUtil.toPixels(sprite.velocity[1]));
		}
	}

	/**
	 * With a positive friction the velocity is pushed along moveDirection and capped at
	 * ±speedLimit. With a negative friction it is pulled back and clamped so it cannot pass zero.
	 * A moveDirection of 0 leaves the velocity unchanged.
	 */
	private static void applyDrag(final int array[], final int speedLimit, final int friction, final byte moveDirection, final int axis) {
		array[axis] += moveDirection * MathUtil.mulFixed(friction, Game.scaleTable);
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
	 * The next action is scheduled usually 5 to 14 frames ahead.
	 */
	private static void resetCooldown(final int count) {
		final Sprite sprite = GameScene.sprites[count];
		sprite.nextTime = ((Game.frameCount + 0) + GameScene.randomInt(10)) + 5;
	}

	/**
	 * Every overlapping collider takes 15 damage, and the index of the last one found is returned,
	 * or -1 if none.
	 */
	private static int findActiveCollider() {
		int bulletIndex = -1;
		for (int i = 0; i < 25; i++) {
			final Sprite sprite = GameScene.sprites[i];
			if (sprite.active) {
				boolean validBullet = false;
				if (sprite.type == 14) {
					validBullet = sprite.animState != 3;
				} else if (sprite.type == 17) {
					validBullet = sprite.state == 0;
				} else if ((sprite.type == 0) && ((sprite.animState != 2) && (sprite.animState != 8)) && (sprite.timer != -1)) {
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
	 * nextInt() is signed, so the power-of-two branch returns values from -bound to bound-1;
	 * randomInt(1) yields -1 or 0. The other branch rejects a draw when the sum overflows
	 * negative, so it usually returns 0 to bound-1. A bound of zero or less throws, so callers
	 * must pass a positive width or height.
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

	private static void damageSprite(final int i, int dmg) {
		final Sprite sprite = GameScene.sprites[i];
		// health is kept in the low byte
		int health = (sprite.health) & 255;
		health = (dmg < 0 ? health + dmg : health - dmg);
		sprite.health = (sprite.health & -256);
		sprite.health = (sprite.health | (health & 255));
		// The kill test uses the unmasked local value. For example, 10 - 15 = -5 is stored as 251
		// but still counts as a kill.
		if (health <= 0) {
			GameScene.score += (dmg < 0 ? 50 : GameConfig.delayTable[sprite.type]);
			GameScene.activateSprite(i);
		}
	}

	/**
	 * For type 0, kind 3 spawns and activates another type-0 actor, recursing until spawnActor
	 * returns -1 or the kind differs. The chained actor gets timer 1 so it takes the first branch.
	 */
	private static void activateSprite(final int i) {
		final Sprite sprite = GameScene.sprites[i];
		final Object n = null;
		if (sprite.type == 6) {
			sprite.state = 0;
			sprite.velocity[0] = 1;
		} else if (sprite.type == 7) {
			sprite.state = 0;
			sprite.velocity[0] = 1;
		} else if (sprite.type == 10) {
			sprite.velocity[0] = 1;
		} else if ((sprite.type == 15) || (sprite.type == 5)) {
			sprite.state = 0;
			sprite.wasFalling = true;
		} else if (sprite.type == 14) {
			sprite.velocity[0] = 1;
			sprite.setAnimation(3, StageData.effectFrames, StageData.effectFrames.length, false);
		} else if (sprite.type == 0) {
			sprite.animState = -1;
			if (sprite.timer == 1) {
				final int kind = GameScene.getKind(sprite.ammoIndex);
				sprite.setAnimation(8, StageData.tileMapC, -kind, false);
				if (kind == 3) {
					final int chainIndex = GameScene.spawnActor(-1, 0, sprite.x, sprite.y);
					if (chainIndex != -1) {
						final Sprite chained = GameScene.sprites[chainIndex];
						chained.timer = 1;
						GameScene.activateSprite(chainIndex);
					}
				}
				Sound.play(10);
			} else {
				final int kind = GameScene.getKind(sprite.ammoIndex);
				sprite.setAnimation(2, StageData.tileMapB, -kind, false);
				if (kind == 3) {
					final int chainIndex = GameScene.spawnActor(-1, 0, sprite.x, sprite.y);
					if (chainIndex != -1) {
						GameScene.activateSprite(chainIndex);
					}
				} else if (kind == 2) {
					GameScene.spawnActor(-1, 13, sprite.x, sprite.y);
					final int n4 = 0;
				}
				Sound.play(10);
			}
		} else if (sprite.type == 17) {
			if (sprite.state == 0) {
				sprite.state = 1;
				++GameScene.ammoFilled;
				sprite.setAnimation(1, StageData.runSteps, StageData.runSteps.length, false);
				Sound.play(11);
			}
		} else if (sprite.type == 16) {
			sprite.state = 2;
		} else if (sprite.type == 23) {
			sprite.state = 3;
		} else if (sprite.type == 25) {
			sprite.state = 13;
			sprite.timer = 0;
		} else if (sprite.type == 26) {
			sprite.state = 33;
			sprite.frames[0] = 4;
			sprite.frames[1] = 5;
			sprite.frames[2] = 6;
			sprite.frames[3] = 7;
		}
		switch (sprite.type) {
			case 23:
			case 25:
			case 26:
				GameScene.spawnMarker(27, 0, sprite.centerX(), sprite.centerY());
				break;
			case 5:
			case 6:
			case 7:
			case 15:
			case 16:
				GameScene.spawnMarker(sprite.effectId, 0, sprite.centerX(), sprite.centerY());
				break;
			// Types not listed return here without playing sound 1.
			default:
				return;
		}
		Sound.play(1);
	}

	/**
	 * This only counts while not at a checkpoint, flags[1] is off and gameOverFlag is -1. Dropping
	 * below zero clamps to 0 and sets gameOverFlag, so later calls do nothing.
	 */
	public static void countdownTimer(final int n) {
		if (((!GameScene.atCheckpoint) && (!Game.flags[1])) && (GameScene.gameOverFlag == -1)) {
			GameScene.bulletsLeft -= n;
			if (GameScene.bulletsLeft < 0) {
				GameScene.bulletsLeft = 0;
				GameScene.gameOverFlag = 1;
				if (GameScene.gameMode == 0) {
					GameScene.actionMode = 7;
					GameScene.frameCounter = 0;
					GameScene.animLength = StageData.cloudSteps.length;
				}
				Sound.play(2);
			} else if (GameScene.gameMode == 0) {
				GameScene.actionMode = 6;
				GameScene.frameCounter = 0;
				GameScene.animLength = StageData.cloudFrames.length;
				GameScene.animFrame = 0;
				GameScene.comboCount = 0;
			}
		}
	}

	/**
	 * State 4 is final. With no lives left it starts a 3000 countdown; otherwise one life is spent
	 * and the state goes to 5.
	 */
	private static void updateLivesState() {
		if (GameScene.sceneState == 4) {
			return;
		}

		if (Game.lives == 0) {
			Game.timers[3] = 3000;
			GameScene.sceneState = 4;
		} else {
			Game.lives--;
			GameScene.sceneState = 5;
		}
	}

	/**
	 * The sprite faces left only when it lies fully right of the player. Horizontal overlap keeps
	 * the current facing.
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
	 * Map entries are consumed in order. cameraLock is the first entry not yet spawned.
	 * Coordinates are in 16-pixel tiles, so frameTiles 10 is x 160. With no group selected, any
	 * entry left of the screen's right edge spawns. Once a group is selected, only that group's
	 * entries spawn.
	 */
	private static void spawnFromMap() {

		if (GameScene.flagCount == 0)
			return;

		boolean search = true;
		boolean foundAll = true;
		int i = cameraLock;
		if (i < tileBlocked.length) {
			while (search) {
				if (!tileBlocked[i]) {
					foundAll = false;
					int cx = frameTiles[i] * 16;
					int cy = deltas[i] * 16;

					boolean flag = false;

					int visibleWidth = GameCanvas.screenWidth;
					if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
						if (GameConfig.musicEnabled) {
							if (Game.cameraX <= 100) {
								if (levelIndex == 5) {
									visibleWidth = GameCanvas.screenHeight;
								}
							}
						}
					}

					if ((selectedIndex != -1) || (cx < (Game.cameraX + visibleWidth))) {
						flag = true;
					}

					if (flag) {
						if (selectedIndex != -1) {
							// A group entry waits until timers[5] reaches frameBuffer*1000. It
							// also waits while more actors are active than animData allows.
							if ((animFrames[i] - 1) == selectedIndex) {
								final int timeLimit = frameBuffer[i] * 1000;
								if (timeLimit <= Game.timers[5]) {
									final int dropCount = animData[i];
									if (GameScene.activeActorCount > dropCount) {
										flag = false;
									}
								} else {
									flag = false;
								}
							} else {
								// An entry from another group ends the scan and sets gameOver,
								// which marks the current group as fully spawned.
								flag = false;
								gameOver = true;
								search = false;
							}
						}
					}

					if (flag) {
						final int enemyIndex = animFrames[i] - 1;
						// A climbState of -1 or -2 means no group is active. Entering a group
						// records its x and the camera position.
						if (((climbState == -1) || (climbState == -2)) && (enemyIndex != -1)) {
							climbState = cx;
							selectedIndex = enemyIndex;
							gameOver = false;
							Game.lastCameraX = Game.cameraX;
						}

						final int idx = GameScene.spawnActor(i, tileData[i], cx, cy);
						if (idx != -1) {
							final Sprite spawnedEnemy = GameScene.sprites[idx];
							final int enemyWidth = spawnedEnemy.getSpawnOffset();
							if (activeFlags[i]) {
								// The spawn is placed just past the screen edge on the side given
								// by activeFlags, facing inward.
								spawnedEnemy.x = ((Game.cameraX + visibleWidth) + enemyWidth);
								spawnedEnemy.facingLeft = true;
							} else {
								spawnedEnemy.x = (Game.cameraX - enemyWidth);
								spawnedEnemy.facingLeft = false;
							}
							// The sprite is lifted one tile at a time while any of the three tiles
							// above its centre has bit 4096 set.
							while (((GameScene.getTileAt(spawnedEnemy.centerX(), spawnedEnemy.centerY() - 16) | GameScene.getTileAt(spawnedEnemy.centerX() - 16, spawnedEnemy.centerY() - 16) | GameScene.getTileAt(spawnedEnemy.centerX() + 16, spawnedEnemy.centerY() - 16)) & 4096) != 0) {
								spawnedEnemy.y -= 16;
							}
							tileBlocked[i] = true;
							spawnedEnemy.animSpeed = enemyIndex;
							// cameraLock advances only when the lowest pending entry spawns, or
							// across a leading run of already spawned ones.
							if (i == cameraLock)
								cameraLock += 1;
						}
					} else {
						if ((animFrames[i] - 1) != selectedIndex) {
							search = false;
						}
					}
				} else if (foundAll) {
					cameraLock += 1;
				}
				i++;
				if (i == GameScene.flagCount) {
					search = false;
				}
			}
		} else if ((climbState != -1) && (climbState != -2)) {
			gameOver = true;
		}
	}

	private static final void drawSprites2(final Graphics g) {
		for (int i = 0; i < GameScene.enemyCount; i++) {
			final Sprite sprite = GameScene.enemies[i];
			if (sprite.active) {
				// drawDelay is cleared so each entity draws on this pass.
				sprite.drawDelay = 0;
				sprite.draw(g);
			}
		}
	}

	private static void updateEntities() {
		for (int i = 0; i < GameScene.enemyCount; i++) {
			final Sprite sprite = GameScene.enemies[i];
			// velocity[0] holds the index of a linked actor, or -1 for none. The linked actor's
			// velocity[1] is read as a frame stamp.
			if (sprite.active) {
				sprite.x = sprite.x;
				sprite.y = sprite.y;
				// Bit 8 of enemyFlags makes the entity hittable. A hitFrame of -1 means it has not
				// been destroyed.
				if (((GameScene.enemyFlags[i] & 8) != 0) && (sprite.hitFrame == -1)) {
					final int hitIndex = GameScene.interactWithSprite(sprite, 3);
					if (hitIndex != -1) {
						final Sprite attacker = GameScene.activeEnemies[hitIndex];
						sprite.health -= GameConfig.tableS[attacker.type];
						if (sprite.health <= 0) {
							GameScene.score += 500;
							sprite.hitFrame = Game.frameCount;
						}
					}
				}
				if (sprite.hitFrame != -1) {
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
					// is gated by canFlash.
					if ((elapsed >= 8) && sprite.active) {
						sprite.active = false;
					} else if ((Game.frameCount - elapsed) < 3) {
						for (int j = 0; j < 4; j++) {
							GameScene.spawnBullet((sprite.centerX() + GameScene.randomInt(width)), sprite.centerY() + GameScene.randomInt(sprite.getHeight()));
						}
					} else if ((elapsed >= 4) && sprite.canFlash) {
						sprite.canFlash = false;
						Sound.play(1);
						GameScene.initScroll();
						for (int j = 0; j < 4; j++) {
							GameScene.spawnBullet((sprite.centerX() + GameScene.randomInt(width)), sprite.centerY() + GameScene.randomInt(sprite.getHeight()));
						}
					} else if (elapsed < 8) {
						for (int j = 0; j < 4; j++) {
							GameScene.spawnBullet((sprite.centerX() + GameScene.randomInt(width)), sprite.centerY() + GameScene.randomInt(sprite.getHeight()));
						}
					}
				}
			}
		}
	}

	private static void initEntities() {
		if (GameScene.enemyCount != 0) {
			GameScene.enemies = new Sprite[GameScene.enemyCount];
			for (int i = 0; i < GameScene.enemyCount; i++) {
				GameScene.enemies[i] = new Sprite(30 + GameScene.entityTypeIds[i]);
				GameScene.enemies[i].canFlash = true;
				GameScene.enemies[i].hitFrame = -1;
				GameScene.enemies[i].timer = -1;
				GameScene.enemies[i].active = true;
				// Positions are in 16-pixel tiles. x is read unsigned, so byte -56 means tile 200,
				// giving x 3200; y is read signed.
				GameScene.enemies[i].x = ((GameScene.animSpeeds[i] & 255) << 4);
				GameScene.enemies[i].y = (GameScene.animTimers[i] << 4);
				GameScene.enemies[i].velocity[0] = -1;
				GameScene.enemies[i].type = GameScene.entityTypeIds[i];
			}
		}
	}

	/**
	 * Spawning stays blocked while a group is still spawning, or while any actor other than type
	 * 17 remains. Otherwise the group is cleared, and aimAngle is set 20 frames ahead, or to -1
	 * when no entries remain.
	 */
	private static final void updateSpawnState() {
		boolean mayNotSpawn = false;
		if (!gameOver) {
			mayNotSpawn = true;
			GameScene.aimAngle = -1;
		} else if (GameScene.activeActorCount != 0) {
			for (int i = 0; i < 25; i++) {
				final Sprite sprite = GameScene.sprites[i];
				if (sprite.active && (sprite.type != 17)) {
					mayNotSpawn = true;
					GameScene.aimAngle = -1;
				}
			}
		}

		if (!mayNotSpawn) {
			if (climbState != -1) {
				GameScene.aimAngle = ((cameraLock != tileBlocked.length) ? (Game.frameCount + 20) : -1);
				GameScene.climbState = -2;
				GameScene.selectedIndex = -1;
			}
		}
	}
}
