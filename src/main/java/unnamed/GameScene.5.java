package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

	private static final void drawHud(Graphics g)
	{
		final int trX = g.getTranslateX();
		final int trY = g.getTranslateY();

		// Drawing is done in screen coordinates. The caller's translation is put back at the end,
		// so no return may come before that.
		g.translate(-trX, -trY);
		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The alert shows from frame 21 to alertDuration + 19 and is hidden one frame in four.
		if (Game.frameCounter > 20 && Game.frameCounter < alertDuration + 20)
		{
			if (Game.frameCounter % 4 < 3)
				g.drawImage(Game.alertIcon, 
						GameCanvas.screenWidth - Game.alertIcon.getWidth() - 10,
						barY + Game.hudText.getFrameHeight() + 10, Graphics.TOP | Graphics.LEFT);
		}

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
		g.fillRect(boardTop + 2, boardBottom + 2, 66, 6);
		// width of the part of the bar that is not filled
		final int diff = (66 - (66 * bulletsLeft / healthMax));
		// At or below dropCount the empty part blinks red on odd frames.
		g.setColor(bulletsLeft <= dropCount && Game.frameCounter % 2 >= 1 ? 0xff0000 : 0);
		g.fillRect(
				boardTop + 2 + (66 - diff), boardBottom + 2, diff, 6);
		/* ---- */

		g.setColor(0xdddddd);
		g.drawLine(boardX + 1, barY, boardX + 1, barY);
		g.drawLine(boardX, barY + 1, boardX, barY + 1);
		g.setColor(0xbbbbbb);
		g.drawLine(boardX + 2, barY, boardX + 92 - 2, barY);
		g.drawLine(boardX, barY + 2, boardX, barY + 18 - 2);
		g.setColor(0x506070);
		g.drawLine(boardX + 1, barY + 18 - 1, boardX + 92 - 2, barY + 18 - 1);
		g.drawLine(boardX + 92 - 1, barY + 1, boardX + 92 - 1, barY + 18 - 2);

		Game.hudText.frameIndex = fireCooldown + 1;
		Game.hudText.setX(boardInnerX);
		final int textY = barY + ((18 - barY - Game.hudText.getHeight()) >> 1);
		Game.hudText.setY(textY);
		Game.hudText.paint(g);

		int locX = boardInnerX + Game.hudText.getFrameWidth();
		// With fireCooldown 0, frame 0 is drawn where the three-digit count would go.
		if (fireCooldown == 0) {
			Game.hudText.frameIndex = 0;
			Game.hudText.setX(locX);
			Game.hudText.setY(textY);
			Game.hudText.paint(g);
		} else {
			chars = toDigits(lives2, 3);
			Game.drawText(g, chars, locX + 3, 4);
		}
		
		locX += Game.getSpacing(3) + 1;
		g.drawImage(Game.coinIcon, locX, 2, Graphics.TOP | Graphics.LEFT);
		locX += Game.coinIcon.getWidth();
		chars = toDigits(energy, 2);
		Game.drawText(g, chars, locX + 3, 4);

		chars = toDigits(score, 6);
		Game.drawText(g, chars, 1, -2);
		
		if (Game.buttonStates[1] == 0)
		{
			if (gameState != 5 && gameState != 9)
			{
				MenuScreen.leftSoftKey = 0;
				MenuScreen.drawSoftKey(g, true);

				int ammoX = 2;
				final int ammoY = Game.getBottomY() - 5;

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				for (int i = 0; i < ammoCount2; ++i)
				{
					g.setColor(i < ammoFilled ? 0x00ff00 : 0xffffff);
					g.fillRect(ammoX, ammoY - 0, 3, 3);
					ammoX += 5;
				}

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				String coinsStr = Integer.toString(Game.coinCount);
				int coinsX = GameCanvas.screenWidth - Game.measureText(coinsStr) - 2;
				int coinsY = Game.getBottomY() - Game.getFontHeight() - 0;
				Game.drawString(g, coinsStr, coinsX, coinsY);
				
				coinsX -= Game.hudText.getWidth() + 1;
				Game.hudText.frameIndex = 7;
				Game.hudText.setY(coinsY);
				Game.hudText.setX(coinsX);
				Game.hudText.paint(g);
			}
		}

		g.translate(trX, trY);
	}

	private static final void updateSprites2()
	{
		int i = 4;
		while (i != 0)
		{
			// Slots are visited from 3 down to 0, so effects must hold four non-null sprites.
			final Sprite spr = effects[--i];
			if (!spr.active)
				continue;

			spr.update();
			// Grounded sprites fall 8 faster per tick until a solid tile lies under either bottom
			// corner, or until velocityY reaches groundY, where it is clamped.
			if (spr.grounded) {
				if (!spr.landed) {
					if (!isSolidTile(spr.getX() - (spr.getWidth() >> 1), spr.getY() + 1) &&
							!isSolidTile(spr.getX() + (spr.getWidth() >> 1), spr.getY() + 1)) {
						if (spr.velocityY >= groundY) {
							spr.landed = true;
							spr.velocityY = groundY;
						}
					} else {
						spr.landed = true;
					}
				}
				if (!spr.landed)
					spr.velocityY += 8;
			} else {
				// Rising sprites slow by 8 per tick until they are above riseLimit, then start
				// falling.
				spr.fallTimer += 8;
				spr.velocityY -= 8;
				spr.landed = false;
				if (spr.getY() < spr.riseLimit)
					spr.grounded = true;
			}

			final boolean col = findOverlappingPart(spr, player) > 0;
			// Skipping animId 31 stops one pickup being collected again while its animation plays.
			// -1 marks that animation finished.
			if (col && (spr.landed || spr.grounded) && playerState != 7
					&& spr.animId != 31 && spr.animId != -1) {
				spr.setAnimation(31, GameData.levelTiles[spr.kind],
						GameData.levelTiles[spr.kind].length, false);

				switch (spr.kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					// The same kind as the one held adds extraValues, capped at bonusValues, while
					// a different kind replaces the count. fireCooldown stores kind + 1, so 0
					// means none is held.
					if (fireCooldown == spr.kind + 1) {
						lives2 += GameData.extraValues[spr.kind];
						if (lives2 > GameData.bonusValues[spr.kind])
							lives2 = GameData.bonusValues[spr.kind];
					} else {
						lives2 = GameData.extraValues[spr.kind];
					}
					fireCooldown = spr.kind + 1;
					Sound.playSound(5);
					break;
				case 5:
					energy += GameData.extraValues[5];
					if (energy > GameData.bonusValues[5])
						energy = GameData.bonusValues[5];
					Sound.playSound(5);
					break;
				case 6:
					// Kind 6 only tops up the held kind's count. With none held it just plays the
					// sound.
					if (fireCooldown > 0) {
						lives2 += GameData.extraValues[fireCooldown - 1];
						if (lives2 > GameData.bonusValues[fireCooldown - 1])
							lives2 = GameData.bonusValues[fireCooldown - 1];
					}
					Sound.playSound(5);
					break;
				case 27:
					++wave;
					Sound.playSound(3);
					break;
				default:
					score += GameData.scoreValues[spr.kind];
					Sound.playSound(3);
					break;
				}
			}
			if (spr.animId == -1)
				spr.active = false;
			
			if (spr.active && spr.getX() < -spr.getWidth())
				spr.active = false;
		}
	}


	private static final void drawSprites(Graphics g) {
		int i = 4;
		while (i != 0) {
			// Reverse order paints slot 0 last, so it appears on top.
			final Sprite spr = effects[--i];
			if (spr.active) {
				spr.paint(g);
			}
		}
	}

	private static boolean tryScroll(final boolean left)
	{
		// Returns whether a 16 px step left or right passes canStep and makes no new overlap with
		// any active kind-6 sprite.
		boolean validPos = canStep(player, left);
		if (validPos) {
			int oldX = player.getX();
			if (!left)
				player.setX(oldX + 16);
			else
				player.setX(oldX - 16);

			int ourLeft, ourRight, ourTop, ourBottom;
			int pi, pj;

			pi = 0;
			// 9999 and 0 start an empty union that the first part widens. This assumes part
			// coordinates lie between 0 and 9999.
			ourLeft = 9999;
			ourRight = 0;
			ourTop = 9999;
			ourBottom = 0;
			while (pi < player.frames.length) {
				pj = player.frameLeft(pi, player.frameIndex);
				if (pj < ourLeft)
					ourLeft = pj;
				pj = player.frameRight(pi, player.frameIndex);
				if (pj > ourRight)
					ourRight = pj;
				pj = player.frameTop(pi, player.frameIndex);
				if (pj < ourTop)
					ourTop = pj;
				pj = player.frameBottom(pi, player.frameIndex);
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
					if (spr2.kind == 6) {
						pj = 0;
						otherLeft = 9999;
						otherRight = 0;
						otherTop = 9999;
						otherBottom = 0;
						while (pj < spr2.frames.length) {
							int k = spr2.frameLeft(pj, spr2.frameIndex);
							if (k < otherLeft)
								otherLeft = k;
							k = spr2.frameRight(pj, spr2.frameIndex);
							if (k > otherRight)
								otherRight = k;
							k = spr2.frameTop(pj, spr2.frameIndex);
							if (k < otherTop)
								otherTop = k;
							k = spr2.frameBottom(pj, spr2.frameIndex);
							if (k > otherBottom)
								otherBottom = k;

							++pj;
						}

						validPos = !(ourLeft <= otherRight && ourRight >= otherLeft
								&& ourTop <= otherBottom && ourBottom >= otherTop);

						// an overlap that already existed before the step does not block it
						if (!validPos)
						{
							// Shifting our box back by the step (16 px) tests the position before
							// the step. If the kind-6 sprite already overlapped there, the step is
							// allowed, so the player can move out of an overlap.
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

			// The step is only a probe. The player's X is always restored before returning, so
			// callers see an unchanged position.
			player.setX(oldX);
		}

		return validPos;
	}

	//true if movement is valid
	private static final boolean canStep(final Sprite spriteA, boolean success)
	{
		// The flag parameter is the direction on entry (true steps left) and is then reused as the
		// result. The target column is 16 px over, and its cell is sampled at the top (y - 16) and
		// at the bottom (y - 1).
		int y = spriteA.getY() - 16;
		int y2 = spriteA.getY() - 1;
		int tile;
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
			for (int i = 0; i < enemyCount; ++i)
			{
				final Sprite spriteB = enemies[i];
				if (!spriteB.active)
					continue;

				// Only enemies with flag bit 1 block a step, and their vertical band reaches 16 px
				// above their top.
				if ((enemyFlags[i] & 1) == 0)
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

	private static final boolean isFloorClear() {
		// Tile bit 0x2000 a quarter of the player's height above the feet blocks. After that,
		// enemies with flag bit 2 block at 8 px above the feet.
		boolean b = ((getTileAt(player.getX(),
				player.getY() - player.getHeight() / 4) & 0x2000) == 0);
		if (!b)
			return false;

		final int floorY = player.getY() - 8;
		final int floorX = player.getX();
		for (int i = 0; i < enemyCount; ++i)
		{
			final Sprite enemy = enemies[i];
			if (!enemy.active)
				continue;
			if ((enemyFlags[i] & 2) == 0)
				continue;
			if (floorX >= enemy.getX() && floorX < enemy.getX() + enemy.getWidth() &&
					floorY >= enemy.getY() && floorY < (enemy.getY() + enemy.getHeight()))
				return false;
		}

		return true;
	}

	private static final boolean isHeadroomClear()
	{
		// Tiles are tested only while blockedAhead is set. It clears only when both points, 8 px
		// either side and 16 px up, are free of bits 0x1000 and 0x2000.
		if (!player.blockedAhead)
			return true;
		final int y = player.getY() - 16;
		final int x = player.getX() - 8;
		final int x2 = x + 16;
		final int quad = getTileAt(x, y);
		final int quad2 = getTileAt(x2, y);
		if (((quad
				& 0x2000) != 0) || (quad & 0x1000) != 0)
		{
			player.blockedAhead = true;
			return false;
		}
		if (((quad2
				& 0x2000) != 0) || (quad2 & 0x1000) != 0)
		{
			player.blockedAhead = true;
			return false;
		}
		player.blockedAhead = false;
		return true;
	}

	private static final int findOverlappingPart(final Sprite spriteA, final Sprite spriteB)
	{
		final int aFrame;
		final int bFrame;

		// Returns the index of the first part of spriteB that overlaps any part of spriteA, or -1.
		// B's parts are scanned from the last down, touching edges count, and null frames count as
		// a single part with index 0.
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

		aFrame = spriteA.frameIndex;
		bFrame = spriteB.frameIndex;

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
		int i = 10;
		while (i != 0)
		{
			// Slots are scanned from 9 down to 0. hitIndex is recorded even when the direction
			// test then rejects the sprite.
			final Sprite other = activeEnemies[--i];
			if (other != spr && other.active && other.interactable)
			{
				int col = findOverlap(other, spr);
				if (col == -1) {
					continue;
				}
				other.hitIndex = col;
				// Type 0 needs direction 1, and types 1 and 3 need direction 0. Any other type
				// never matches.
				if (!((type == 0 && other.direction == 1)
						|| (type == 1 && other.direction == 0)
						|| (type == 3 && other.direction == 0)
						)) {
					continue;
				}
				// These kinds stay interactable after a hit, except kind 8 below. Type 3 never
				// disables any sprite.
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
				if (other.kind == 0 || other.kind == 1
						|| other.kind == 10) {
					spawnParticle(6, other.getX(),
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
					spawnParticle(0, other.getX(),
							other.getY(), true);
					break;
				case 9:
					spawnParticle(0, other.getX(),
							other.getY(), true);
					break;
				}
				return i;
			}
		}
		return -1;
	}
	
	private static final void wakeNearbyEnemies(final int collectorIndex)
	{
		final Sprite collector = blocks[collectorIndex];
		for (int i = 0; i < 25; ++i)
		{
			final Sprite enemy = sprites[i];
			if (!enemy.active || enemy.dead || enemy.kind != 0)
				continue;
			// -1 means no pending cooldown. Once hit, an enemy is skipped here until its
			// cooldownUntil is -1 again.
			if (enemy.cooldownUntil != -1)
				continue;
			final int dx = Math.abs((enemy.getX() + enemy.getWidth() / 2) - (collector.getX() + collector.getFrameWidth() / 2));
			final int dy = Math.abs((enemy.getY() + enemy.getHeight() / 2) - (collector.getY() + collector.getFrameHeight() / 2));
			// Both centre distances must be under 32 px, so the area is a 63 by 63 px square.
			if (dx < 32 && dy < 32) {
				enemy.cooldownUntil = Game.frameCounter + 4;
                damageSprite(i, 4);
			}
		}
	}

	private static final void updateAllSprites()
	{
		// Any exception silently ends the pass for this tick.
		try {
			int i = 25;
			while (i != 0) {
				final Sprite spriteA = sprites[--i];
				if (spriteA != null && spriteA.active && !spriteA.dead) {
					if (spriteA.kind != 26 && spriteA.kind != 25 && spriteA.kind != 23) {
						int offsetY = 48;
						if (spriteA.bottomAligned)
							offsetY = 0;
						// Sprites behind floorY by more than their frame width plus 48 (0 when
						// bottom-aligned) are released. Kinds 23, 25 and 26 are exempt.
						if (spriteA.originX < Game.floorY - (offsetY + spriteA.getFrameWidth()))
							releaseActor(i);
					}
				}
			}

			for (i = 0; i < 25; ++i)
			{
				final Sprite spriteA = sprites[i];
				if (spriteA == null || !spriteA.active || spriteA.dead)
					continue;
				if (spriteA.grounded) {
					int arg = getGroundOffset(spriteA);
					if ((spriteA.kind == 5) && spriteA.getX() <= 0)
						arg = 0;
					// -1 means no ground below, so the sprite drops by scrollSpeed.
					if (arg != -1) {
						spriteA.setY(spriteA.getY() - Math.abs(arg));
						spriteA.landed = true;
					} else {
						spriteA.setY(spriteA.getY() + Game.scrollSpeed);
						spriteA.landed = false;
					}

					if (spriteA.velocityY >= groundY) {
						spriteA.velocityY = groundY;
						spriteA.landed = true;
					}
				}

				if (spriteA.kind != 26 && spriteA.kind != 25 &&
						spriteA.kind != 23) {
					++spriteA.idleTicks;
					if (spriteA.idleTicks > 80) {
						releaseActor(i);
						// The break ends the whole pass, so later slots miss their update this
						// tick.
						break;
					}
				}

				switch (spriteA.kind) {
				case 0:
					updateCharacter(i);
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
					updateWalker(i);
					break;
				case 14:
					updateSprite(i);
					break;
				case 15:
					updateEnemy(i);
					break;
				case 16:
					updateSprite2(i);
					break;
				case 17:
					updateSpawning(i);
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
					// Kinds that reach the default case reset idleTicks here, so only kinds with
					// an update routine expire after 80 ticks.
					spriteA.idleTicks = 0;
					break;
				}
			}
		} catch (Throwable ex) {

		}
	}

	private static final boolean isOnScreen(final int spriteIndex)
	{
		final Sprite spr = sprites[spriteIndex];
		final int centerX = spr.getX() + spr.getWidth() / 2;
		// A centre at exactly 0 or screenWidth counts as off screen.
		return centerX > 0 && centerX < GameCanvas.screenWidth;
	}

	private static int groundY;
	private static int healthMax;
	private static int dropCount;
	private static Image spriteSheet;
	private static Image bottomStrip;
	private static short[] tileMap;
	private static byte[] tileData;
	private static short[] deltas;
	private static byte[] animSpeeds;
	private static byte[] animLengths;
	private static boolean[] tileBlocked;
	public static boolean[] activeFlags;
	private static byte[] animData;
	private static int enemyCount;
	private static byte[] animFrames;
	private static byte[] animTimers;
	private static byte[] enemyFlags;
	public static Sprite player;
	private static Sprite[] activeEnemies;
	private static Sprite[] blocks;
	public static Sprite[] sprites;
	private static Sprite[] effects;
	private static Sprite[] enemies;
	public static int fireCooldown;
	public static int score;
	private static int bulletsLeft;
	public static int lives2;
	private static int energy;
	public static final int[] buttonTimers = new int[4];
	private static int boardX;
	private static int barY;
	private static int boardTop;
	private static int boardBottom;
	private static int boardInnerX;
	public static int gameState;
	private static int alertDuration;
	public static int ammoCount2;
	public static int ammoFilled;
	public static int wave;
	public static int mode;
	public static int playerState = 0;

	private static char[] chars;

	public static int selectedIndex = -1;
	public static int lastKey = -1;
	public static int bonusIndex = -1;
}
