package unnamed;

import com.iplay.ms3.MetalSlug3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏核心类：负责关卡、HUD、镜头、对象刷新与玩法状态。
public final class GameScene {
	private static int mapColumns;
	private static int auxCounter;
	private static int auxTimer;
	private static int restartFlag;
	private static int startValue;
	private static Image stageImage;
	private static int flagCount;
	private static byte[] flagIds;
	private static byte[] eventData;
	public static boolean[] flagStates;
	private static byte[] stateBytes;
	public static Sprite player;
	private static Sprite[] shots;
	private static Sprite[] effects;
	public static Sprite[] enemies;
	private static Sprite[] items;
	private static Sprite[] spareSprites;
	public static int enemyCount;
	private static int maxScrollX;
	public static int score;
	public static int gameState;
	public static int killCount;
	public static int rescueCount;
	public static boolean stageCleared;
	private static boolean shaking = false;
	private static int shakeEndTime;
	private static int shakeLevel;
	private static int stageIndex;
	public static int stageMode;
	public static boolean extraFlag;
	public static int frameCounter = 0;
	public static int resultEnemyIndex = -1;
	public static int resultItemIndex = -1;
	private static int shakeOffsetX = 0;
	private static int shakeOffsetY = 0;

	/** 绘制过关结算面板：按时间依次显示得分、击杀、道具与合计 */
	private static final void drawResults(Graphics graphics) {
		// Each results row appears 1000 ms after the previous one, and its value follows 500 ms
		// after its icon.
		int elapsed = Game.timers[6];
		int boxWidth = Screen.width / 5 * 4;
		int boxHeight = Screen.height / 5 * 4;
		int boxX = Screen.width - boxWidth >> 1;
		int boxY = Screen.height - boxHeight >> 1;
		int rowHeight = boxHeight / 5;
		int iconX = boxX + 5 + (boxWidth >> 2);
		int firstRowY;
		int iconY = (firstRowY = boxY + rowHeight + 0) + rowHeight / 2;
		int valueX = boxX + boxWidth - boxWidth / 2;
		int topY = boxY;
		int textY = boxY + rowHeight;
		// row counts the rows shown so far. If there is no enemy row, later thresholds move 1000
		// ms earlier: the item row shows after 1000 ms instead of 2000 ms.
		int row = 1;
		graphics.setColor(2236962);
		graphics.fillRect(boxX + 2, boxY + 2, boxWidth, boxHeight);
		graphics.setColor(5596757);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(2245666);
		graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
		graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
		// A non-negative index keeps this from running again. The last enemy slot is hidden before
		// addEnemy and shown again once its animation is set.
		if (resultEnemyIndex < 0 && resultEnemyCount() > 0) {
			enemies[enemies.length - 1].visible = false;
			resultEnemyIndex = addEnemy(0, 17, 0, 0);
			enemies[enemies.length - 1].setAnimation(0, Resources.enemyFrames, Resources.enemyFrames.length, false);
			enemies[enemies.length - 1].visible = true;
		}
		// This runs only once per results screen. items[0] is hidden before the result item is
		// added.
		if (resultItemIndex < 0) {
			items[0].visible = false;
			resultItemIndex = addItem(27, 0, 0, 0);
		}
		if (elapsed > 0) {
			player.frameData = Resources.playerFrames[0];
			player.setX(iconX);
			player.setY(iconY);
			player.paint(graphics);
			if (elapsed > 500) {
				Game.drawString(graphics, Game.formatNumber(score, 6), valueX, textY);
				textY += rowHeight;
			}
			player.update();
			iconY += rowHeight;
		}
		if (resultEnemyIndex > -1 && elapsed > 1000) {
			enemies[resultEnemyIndex].paintAt(graphics, iconX, iconY);
			if (elapsed > 1500) {
				Game.drawString(graphics, Game.formatNumber(killCount * GameConfig.enemyScores[Game.difficulty], 6), valueX, textY);
				textY += rowHeight;
			}
			enemies[resultEnemyIndex].update();
			iconY += rowHeight;
			row++;
		}
		if (elapsed > 1000 * row) {
			if (resultItemIndex != -1) {
				items[resultItemIndex].paintAt(graphics, iconX, iconY);
				items[resultItemIndex].update();
			}
			if (elapsed > 1000 * row + 500) {
				Game.drawString(graphics, Game.formatNumber(rescueCount * 500, 6), valueX, textY);
				textY += rowHeight;
			}
			row++;
		}
		if (elapsed > 1000 * row) {
			Game.drawString(graphics, Game.getText(11), iconX - (Game.stringWidth(Game.getText(11)) >> 1) - 0, textY);
			if (elapsed > 1000 * row + 500) {
				// Total = score + rescues × 500 + kills × per-kill score for the difficulty. For
				// example, if the table gives 100, then 1000 + 2 × 500 + 3 × 100 = 2300.
				Game.drawString(graphics, Game.formatNumber(score + rescueCount * 500 + killCount * GameConfig.enemyScores[Game.difficulty], 6), valueX, textY);
				// 提示文字闪烁
				if (System.currentTimeMillis() % 1000L < 500L) {
					Game.drawString(graphics, Game.getText(10), (Screen.width - Game.stringWidth(Game.getText(10))) / 2, boxY + boxHeight - 0);
				}
			}
		}
	}

	public static final void finishStage() {
		gameState = 9;
		Game.timers[3] = 3000;
		stageCleared = true;
		Sound.play(0);
	}

	/** 开始屏幕震动 */
	private static final void startShake() {
		// While a shake is running, further calls neither extend nor restart it.
		if (shaking) {
			return;
		}
		shaking = true;
		// End tick is tick + 9, so the shake lasts from this tick to tick + 9 inclusive.
		shakeEndTime = Game.tick + 10;
		shakeEndTime--;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
	}

	/** 更新屏幕震动偏移，到时间后结束 */
	private static final void updateShake() {
		// New offsets are drawn every update until the end tick has passed.
		if (shakeEndTime >= Game.tick) {
			shakeOffsetX = -random(GameConfig.shakeStrength[shakeLevel]);
			shakeOffsetY = -random(GameConfig.shakeStrength[shakeLevel]);
			return;
		}
		shaking = false;
	}

	/** 分步加载关卡资源，每步推进加载进度并刷新画面 */
	public static final void loadStep() {
		// Each call runs one load stage, and stages 6 to 13 call loadStageStep eight times in all.
		switch (Game.loadStage) {
			case 3:
				stageIndex = Game.level - 1;
				restartFlag = 0;
				resetStage();
				initCamera();
				break;
			case 4:
				stageImage = ImageLoader.load(new StringBuffer().append(Resources.imageNames[Resources.stageImages[stageIndex][0]]).append(".png").toString(), null);
				break;
			case 5:
				loadMap();
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				loadStageStep();
				break;
			case 14:
				{
					gameState = 0;
					// The value is divided by 100 after valueFor, so fractional parts are dropped.
					startValue = valueFor(1000) / 100;
					Game.flags[1] = false;
					Sound.stop();
					break;
				}
			case 15:
				// When restartFlag is non-zero, the player sprite is left as it is.
				if (restartFlag == 0) {
					player = new Sprite(2);
					player.active = true;
					player.layer = 8;
					player.actionSequence = new byte[3];
					player.actionSequence[0] = 0;
					player.actionSequence[1] = 2;
					player.actionSequence[2] = 3;
				}
				for (int index = 0; index < flagCount; index++) {
					flagStates[index] = false;
				}
				// The sprite pools are rebuilt with fixed sizes: 25 enemies, 10 shots, 20 effects
				// and 4 items.
				enemies = new Sprite[25];
				enemyCount = 0;
				for (int index = 0; index < 25; index++) {
					enemies[index] = new Sprite(8);
					enemies[index].reset();
					enemies[index].visible = false;
				}
				shots = new Sprite[10];
				for (int index = 0; index < 10; index++) {
					shots[index] = new Sprite(15);
					shots[index].visible = false;
				}
				effects = new Sprite[20];
				for (int index = 0; index < 20; index++) {
					effects[index] = new Sprite(16);
					effects[index].visible = false;
				}
				resetEffects();
				items = new Sprite[4];
				for (int index = 0; index < 4; index++) {
					items[index] = new Sprite(14);
					items[index].visible = false;
				}
				break;
			default:
				break;
		}
		// Progress grows by 6 per stage. Repainting and servicing the repaint now draw the loading
		// screen before the next stage runs.
		Game.loadProgress += 6;
		((Canvas) MetalSlug3.canvas).repaint();
		((Canvas) MetalSlug3.canvas).serviceRepaints();
	}

	/** 在指定位置生成一个随机类型、随机方向与速度的特效 */
	private static final void spawnDebris(int x, int y) {
		int kind;
		int type;
		// kind becomes type 0 for four of the eight values, type 1 for two, and types 2 and 7 for
		// one each.
		switch (kind = random(8)) {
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
		if (random(2) == 0) {
			flip = false;
		}
		// If random(n) returns 0 to n−1, each velocity component falls in −3..1.
		int dx = random(5) - 3;
		int dy = random(5) - 3;
		int slot = addEffect(kind, x, y, true);
		Sprite effect;
		(effect = effects[slot]).flipped = flip;
		effect.velocity[0] = dx;
		effect.velocity[1] = dy;
	}

	/** 根据游戏状态绘制提示文字 */
	private static final void drawMessage(Graphics graphics) {
		int y = Screen.height / 3;
		int textId;
		switch (gameState) {
			case 0:
				// Text 14 shows during the first 15 ticks. After that, text 15 shows while timer 1
				// is non-zero.
				if (Game.tick < 15) {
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
					Game.drawCentered(graphics, Game.getText(20), y);
					SoftKeys.draw(graphics, true);
					SoftKeys.draw(graphics, false);
					return;
				}
			case 9:
				textId = 15;
				break;
			default:
				return;
		}
		String[] lines = Game.wrapText(Game.getText(textId), Screen.width - 2, null);
		for (int line = 0; line < lines.length; line++) {
			Game.drawCentered(graphics, lines[line], y);
			// Lines are spaced one and a half font heights apart.
			y += Game.fontHeight * 3 / 2;
		}
	}

	private static final boolean hasFlag(int flag) {
		for (int index = 0; index < flagCount; index++) {
			if (flag == flagIds[index]) {
				return true;
			}
		}
		return false;
	}

	private static final int defaultOffset() {
		return 0;
	}

	private static final int defaultBonus() {
		return 0;
	}

	public static final void updateScrollLimit() {
		// The last two columns are excluded. For example, 40 columns on a 176-pixel screen give 38
		// × 16 − 176 = 432.
		maxScrollX = (mapColumns - 2) * 16 - Screen.width;
	}
}
