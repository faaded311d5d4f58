package unnamed;
import javax.microedition.lcdui.Graphics;

public final class GameScene {
  private static int groundY;
  private static byte[] tileData;
  private static byte[] animLengths;
  public static Sprite player;
  private static Sprite[] activeEnemies;
  private static Sprite[] enemies;

  private static Sprite[] effects;
  public static int fireCooldown;

  public static int lives2;
  public static final int[] buttonTimers = new int[4];
  private static int boardX;
  private static int barY;
  private static int boardTop;
  private static int boardBottom;
  private static int boardInnerX;
  public static int activeSlot = -1;

  private static final int spawnEffect(int type, int x, int y, int velX, int velY, boolean counted, int owner) {
    int slot = -1;

    // take the highest free slot of the pool
    for (int i = 10; i-- != 0;) {
      if (!activeEnemies[i].inUse) {
        slot = i;
        break;
      }
    }

    if (slot != -1) {
      Sprite fx;
      (fx = activeEnemies[slot]).visible = true;
      fx.type = type;
      fx.inUse = true;
      fx.imageIndex = 0;
      fx.flipped = false;
      fx.hidden = false;
      fx.startFrame = 0;
      fx.lifeSpan = -1;
      fx.duration = 0;
      fx.needsInit = true;
      fx.setAnimation(15);
      fx.velocity[0] = velX;
      fx.velocity[1] = velY;
      fx.stripes = null;
      // buttonTimers is reused as scratch space: after setDirection, index 3 is read as the flip
      // flag and index 2 as the speed.
      setDirection(buttonTimers, 0, 0, fx.velocity[0], fx.velocity[1]);
      fx.flipped = buttonTimers[3] != 0;
      int speed = buttonTimers[2];

      // Speed is reduced by one if positive, then by one more if still above 1: 3 becomes 1, 2
      // becomes 1, 1 becomes 0.
      int reduced;
      if ((reduced = buttonTimers[2]) > 0) {
        reduced--;
      }

      if (reduced > 1) {
        reduced--;
      }

      switch(fx.type) {
        case 0:
          fx.setFrames(0, StageData.effectSteps, StageData.effectSteps.length, true);
          break;
        case 1:
          fx.setFrames(2, StageData.rankA, -speed, true);
          if (velX == 0) {
            fx.posX += MathUtil.random(GameConfig.tableT[Game.frameCount % GameConfig.tableT.length]);
          } else {
            fx.posY += MathUtil.random(GameConfig.tableT[Game.frameCount % GameConfig.tableT.length]);
          }
          break;
        case 2:
          fx.setFrames(4, StageData.rankD, -reduced, true);
          // An arithmetic shift divides by 16 and rounds toward negative infinity.
          fx.velocity[0] >>= 4;
          fx.velocity[1] >>= 4;
          break;
        case 3:
          fx.setFrames(3, StageData.rankC, -reduced, false);
          break;
        case 4:
          fx.startFrame = Game.frameCount;
          fx.extraArg = owner;
          fx.velocity[0] *= 2;
          fx.velocity[1] *= 2;
          fx.setFrames(9, StageData.soundCues, StageData.soundCues.length, false);
          break;
        case 5:
          fx.imageIndex = -1;
          fx.stripes = new int[2];
          // The axis of motion gets a random extent reaching toward the screen edge it faces. The
          // other axis gets a thickness below 5.
          if (velX == 0) {
            fx.direction = 1;
            fx.velocity[0] = MathUtil.random(5);
            if (velY < 0) {
              fx.velocity[1] = -MathUtil.random(y);
            } else {
              fx.velocity[1] = MathUtil.random(GameCanvas.screenHeight - y);
            }
          } else {
            fx.direction = 0;
            fx.velocity[1] = MathUtil.random(5);
            if (velX < 0) {
              fx.velocity[0] = -MathUtil.random(x);
            } else {
              fx.velocity[0] = MathUtil.random(GameCanvas.screenWidth - x);
            }
          }

          fx.stripes[1] = 5;
          fx.duration = 1;
          fx.phase = Game.frameCount;
          break;
        case 8:
          fx.hidden = true;
          fx.setFrames(7, StageData.endingCues, StageData.endingCues.length, true);
          break;
        case 9:
          fx.flipped = !fx.flipped;
          fx.hidden = true;
          fx.setFrames(6, StageData.dialogCues, StageData.dialogCues.length, true);
          break;
        case 10:
          fx.setFrames(11, StageData.scoreA, StageData.scoreA.length, true);
          break;
        case 11:
          fx.setFrames(8, StageData.creditsA, StageData.creditsA.length, true);
          break;
        case 12:
          fx.setFrames(15, StageData.musicCues, StageData.musicCues.length, true);
          break;
        case 13:
          fx.setFrames(12, StageData.scoreB, -speed, true);
          break;
        case 14:
          fx.setFrames(13, StageData.scoreC, StageData.scoreC.length, true);
          break;
        case 15:
          fx.setFrames(14, StageData.scoreD, StageData.scoreD.length, true);
          fx.setStep(2);
          break;
        case 16:
          fx.setFrames(16, StageData.scoreF, StageData.scoreF.length, true);
          break;
        case 17:
          fx.setFrames(17, StageData.creditsB, StageData.creditsB.length, true);
          break;
        case 18:
          fx.imageIndex = -1;
          fx.stripes = new int[2];
          fx.direction = 1;
          fx.velocity[0] = MathUtil.random(GameCanvas.screenWidth / 5);
          if (velY < 0) {
            fx.velocity[1] = -MathUtil.random(y);
          } else {
            fx.velocity[1] = MathUtil.random(groundY - Game.cameraY - y);
          }

          fx.stripes[1] = 9;
          fx.duration = 25;
          fx.phase = 0;
          break;
        case 19:
          fx.setFrames(19, StageData.rankB, StageData.rankB.length, true);
          fx.hidden = true;
          break;
        case 20:
          fx.flipped = !fx.flipped;
          fx.hidden = true;
          fx.setFrames(20, StageData.creditsC, StageData.creditsC.length, true);
          break;
        case 21:
          fx.setFrames(21, StageData.creditsD, StageData.creditsD.length, true);
          fx.setStep(-1);
          fx.stateFlags[1] = 1;
          fx.velocity[0] = GameConfig.gravityA;
          fx.hidden = false;
          break;
        case 22:
          fx.setAnimation(36);
          fx.setStep(2);
          break;
        case 23:
          fx.imageIndex = -1;
          fx.stripes = new int[2];
          fx.direction = 2;
          x += MathUtil.toPixels(fx.velocity[0]) >> 1;
          fx.stripes[1] = 30;
          fx.duration = 30;
          fx.phase = 0;
          break;
        case 24:
          fx.setFrames(22, StageData.rankE, StageData.rankE.length, true);
          break;
        case 25:
          fx.setFrames(8, StageData.creditsA, StageData.creditsA.length, true);
          fx.setStep(-1);
          fx.velocity[1] = GameConfig.jumpForce;
          fx.velocity[0] = GameConfig.gravityB;
          fx.hidden = false;
          break;
        default:
          break;
      }

      // Position is assigned after the switch, so the shift to x in case 23 moves the effect left
      // by half its width.
      fx.posX = MathUtil.random(x + Game.cameraX);
      fx.posY = MathUtil.random(y + Game.cameraY);
      if (counted) {
        fx.layer = 0;
        // Only counted effects of owner 0, and never type 8, use up lives2. Reaching zero clamps
        // it and clears fireCooldown.
        if (owner == 0 && fx.type != 8 && --lives2 <= 0) {
          lives2 = 0;
          fireCooldown = 0;
        }
      } else {
        fx.layer = 1;
      }
    }

    return slot;
  }

  private static final void drawEffects(Graphics g) {
    for (int i = 10; i-- != 0;) {
      Sprite fx;
      if ((fx = activeEnemies[i]).inUse) {
        // An effect whose needsInit has been cleared is released here but is still drawn once more
        // in this pass.
        if (!fx.needsInit) {
          fx.inUse = false;
          fx.needsInit = true;
        }

        int[] colors;
        switch(fx.type) {
          case 5:
            fx.drawAt(g, fx.getScreenX(), fx.getScreenY());
            // Phase bits 0 to 2 turn on full red, green and blue. For example phase 5 gives
            // 0xFF00FF, 0xE000E0 and 0xC000C0. Phase 0 draws black.
            int red = fx.phase & 1;
            int green = (fx.phase & 2) >> 1;
            int blue = (fx.phase & 4) >> 2;
            (colors = new int[3])[0] = (255 * red << 16) + (255 * green << 8) + 255 * blue;
            colors[1] = (224 * red << 16) + (224 * green << 8) + 224 * blue;
            colors[2] = (192 * red << 16) + (192 * green << 8) + 192 * blue;
            drawStripes(g, fx, colors);
            break;
          case 18:
            fx.imageIndex = StageData.scoreE[fx.phase % StageData.scoreE.length];
            int offset = MathUtil.toPixels(fx.velocity[1]);
            fx.drawAt(g, fx.getScreenX() + 3, fx.getScreenY() + offset);
            fx.imageIndex = -1;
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
            // Anything thrown while drawing is swallowed so that the remaining effects still draw.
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
    int left = fx.getScreenX();
    int top = fx.getScreenY();
    int colorIndex = 0;
    int step = 1;
    int sign = 1;
    // velocity holds the band extent, not a motion, for the stripe effect types 5, 18 and 23.
    int width = MathUtil.toPixels(fx.velocity[0]);
    int height = MathUtil.toPixels(fx.velocity[1]);
    int dx;
    int dy;
    if (fx.direction == 0) {
      dx = 0;
      // Bands stack vertically, each height/count pixels tall, and the first band is centred on
      // the origin; stripes[1] must be non-zero here.
      height = dy = height / fx.stripes[1];
      top = top - 0 - (dy >> 1);
    } else if (fx.direction == 1) {
      dy = 0;
      width = dx = width / fx.stripes[1];
      left = left - 0 - (dx >> 1);
    } else {
      dy = 0;
      // For direction 2 each line shifts one pixel to the side instead of a whole band width.
      dx = 1;
      left = left - 0 - (MathUtil.toPixels(fx.velocity[0]) >> 1);
    }

    int right = left + width;
    int bottom = top + height;
    int count = fx.stripes[1];

    while (count-- != 0) {
      int x0 = left;
      int x1 = right;
      int y0 = top;
      int y1 = bottom;
      // Corners are swapped so that fillRect always gets non-negative sizes when the extent is
      // negative.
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
      // The colour index only advances after an outward move on the positive side, so bands 0 |
      // +1,-1 | +2,-2 use colours 0, 1, 2 in pairs, and the last colour repeats once the array
      // runs out.
      if (sign == 1 && colorIndex < colors.length - 1) {
        colorIndex++;
      }

      sign = -sign;
      // Each pass moves the band by step, and step runs 1, -2, 3, -4, so bands sit at offsets 0,
      // +1, -1, +2, -2 band widths from the origin.
      step = -nextStep;
    }

  }

  private static final int spawnMarker(int type, int layer, int x, int y) {
    int slot = -1;

    for (int i = 4; i-- != 0;) {
      if (!effects[i].inUse) {
        slot = i;
        break;
      }
    }

    if (slot != -1) {
      Sprite marker;
      (marker = effects[slot]).inUse = true;
      marker.phase = 0;
      // The marker's anchor sits 32 pixels above the player on screen.
      marker.anchorY = player.getScreenY() - 32;
      marker.type = type;
      marker.layer = layer;
      marker.wrap = false;
      marker.setFrames(type, GameConfig.levelTiles[type], GameConfig.levelTiles[type].length, true);
      marker.imageIndex = GameConfig.levelTiles[type][0];
      // x is clamped to the range 0 to screenWidth.
      if (x < 0) {
        x = 0;
      } else if (x > GameCanvas.screenWidth - 0) {
        x = GameCanvas.screenWidth - 0;
      }

      marker.setScreenX(x);
      marker.setScreenY(y);
      marker.hidden = false;
    }

    return slot;
  }

  private static final int spawnParticle(int type, int x, int y, boolean wake) {
    int slot = -1;

    for (int i = 20; i-- != 0;) {
      if (!enemies[i].inUse) {
        slot = i;
        break;
      }
    }

    if (slot != -1) {
      Sprite particle;
      (particle = enemies[slot]).imageIndex = 0;
      particle.inUse = true;
      particle.setScreenX(x);
      particle.setScreenY(y);
      particle.velocity[0] = 0;
      particle.velocity[1] = 0;
      particle.type = type;
      particle.phase = -1;
      // Types not listed below keep animation 16 and get no frames.
      particle.setAnimation(16);
      if (type == 0) {
        particle.setFrames(type, GameConfig.tableU, GameConfig.tableU.length, false);
      } else if (type == 5) {
        particle.setAnimation(22);
        particle.setFrames(type, GameConfig.tableZ, GameConfig.tableZ.length, false);
      } else if (type == 6) {
        particle.setAnimation(21);
        particle.setFrames(type, GameConfig.tableAa, GameConfig.tableAa.length, false);
      } else if (type == 12) {
        particle.setAnimation(8);
        particle.setFrames(type, GameConfig.tableAb, GameConfig.tableAb.length, false);
      } else if (type == 1) {
        particle.setFrames(type, GameConfig.tableV, GameConfig.tableV.length, false);
      } else if (type == 2) {
        particle.setFrames(type, GameConfig.tableX, GameConfig.tableX.length, false);
      } else if (type == 7) {
        particle.setFrames(type, GameConfig.tableW, GameConfig.tableW.length, false);
      } else if (type == 7) {
        particle.setFrames(type, GameConfig.tableY, GameConfig.tableY.length, false);
      }

      // Only type 0 spawned with wake wakes nearby enemies.
      if (wake && type == 0) {
        wakeNearbyEnemies(slot);
      }
    }

    return slot;
  }

  private static final void updateParticles() {
    for (int i = 20; i-- != 0;) {
      Sprite particle;
      if ((particle = enemies[i]).inUse) {
        particle.posX += particle.velocity[0];
        particle.posY += particle.velocity[1];
        particle.setScreenX(particle.posX - Game.cameraX);
        particle.setScreenY(particle.posY - Game.cameraY);
        // Types 11 to 13 gain a fixed downward pull of healthMax/800 every tick.
        if (particle.type == 11 || particle.type == 12 || particle.type == 13) {
          particle.velocity[1] += GameConfig.healthMax / 800;
        }

        particle.tick();
        // A phase of -1, set at spawn, means no frame deadline. Otherwise the particle is freed
        // once frameCount passes phase.
        if (particle.lifeSpan == -1 || Game.frameCount > particle.phase && particle.phase != -1) {
          particle.inUse = false;
        }
      }
    }

  }

  private static final void drawParticles(Graphics g) {
    for (int i = 20; i-- != 0;) {
      Sprite particle;
      if ((particle = enemies[i]).inUse) {
        particle.paint(g);
      }
    }

  }

  // Formats value with a fixed number of digits; too large values show as "+99..9".
  private static final char[] toDigits(int value, int digits) {
    char[] chars = new char[digits];
    int rest = value;
    // For example 1234 with 3 digits gives "+999", and 42 with 3 digits gives "042".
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
        chars[digits - 1 - k] = (char)(digit + 48);
        rest -= digit * unit;
      }
    }

    return chars;
  }

  /**
   * An exponent of 0 or less gives 1.
   */
  private static final int power(int base, int exponent) {
    int result = 1;
    for(int i = 0; i < exponent; i++) {
      result *= base;
    }
    return result;
  }

  public static final void initLayout() {
    // In landscape with music enabled, the width leaves room for the right soft-key label plus 2
    // pixels.
    int width = GameConfig.musicEnabled ? (GameCanvas.screenWidth > GameCanvas.screenHeight ? GameCanvas.screenWidth - (Game.textWidth(Game.fontFor(MenuScreen.rightSoftKey)) + 2) : GameCanvas.screenWidth) : GameCanvas.screenWidth;
    // The board is 92 pixels wide with a 1-pixel margin from the right edge.
    boardX = width - 92 - 1;
    barY = 1;
    boardBottom = barY + Game.getBoardHeight();
    boardTop = 1;
    boardInnerX = boardX + 2;

  }
}
