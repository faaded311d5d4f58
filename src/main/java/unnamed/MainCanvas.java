package unnamed;

import javax.microedition.lcdui.Graphics;

/** The game's Canvas: paints what the current Game.state shows and hands the keys to Game. */
public final class MainCanvas extends GameCanvas {

    public MainCanvas() {
        super(true);
    }

    protected void paint(Graphics g) {
        switch (Game.state) {
        case 2:
            // loading: a bar that fills with Game.loadProgress (about 100 when done)
            int width = screenWidth * 3 / 4;
            int x = (screenWidth - width) >> 1;
            int y = screenHeight >> 1;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, width, 6);
            g.fillRect(x, y, width * Math.min(Game.loadProgress, 100) / 100, 6);
            break;
        case 5:
            GameScene.paint(g);
            break;
        case 1:
        case 3:
            MenuScreen.paint(g);
            break;
        default:
            // 0 and 6: the main menu is built in the next tick
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
        }
    }

    protected void keyPressed(int keyCode) {
        Game.keyDown(keyNumber(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Game.keyUp(keyNumber(keyCode));
    }

    /** Game's key numbers: 1-4 up, down, left, right, 5 fire, 6/7 soft keys, 8 '*', 9 '#', 11-20 digits 0-9, 21 clear; 0 for any other key. */
    private int keyNumber(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 11 + keyCode - '0';
        }
        switch (keyCode) {
        case -6:
            return 6;
        case -7:
            return 7;
        case -8:
            return 21;
        case '*':
            return 8;
        case '#':
            return 9;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        }
        return 0;
    }
}
