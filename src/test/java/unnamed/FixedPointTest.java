/*
 * Checks MathUtil's conversions, products and sine against values worked out by hand, plus two
 * speeds taken from GameConfig.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 12-bit fixed point that speeds, gravity and angles use. */
public class FixedPointTest {
    @Test
    public void conversionsAndProducts() {
        assertEquals(4096, MathUtil.toFixed(1));
        // 7 * 4096 + 4095 shifts down to 7, so the fraction is dropped and never rounded up.
        assertEquals(7, MathUtil.toPixels(MathUtil.toFixed(7) + 4095));
        assertEquals(-3, MathUtil.toPixels(GameConfig.bomberBombSpeedX));
        // Together with the line above, this pins the bomb speed to exactly -12288, since one unit
        // less floors to -4.
        assertEquals(-4, MathUtil.toPixels(GameConfig.bomberBombSpeedX - 1));
        assertEquals(1234, MathUtil.mulFixed(MathUtil.toFixed(1), 1234));
        // 1228800 * 819200 is far past int range, so only mulFixed's long product brings this back
        // to 60000 * 4096.
        assertEquals(MathUtil.toFixed(60000), MathUtil.mulFixed(MathUtil.toFixed(300), MathUtil.toFixed(200)));
        assertEquals(-MathUtil.toFixed(3) / 2, MathUtil.mulFixed(MathUtil.toFixed(-3), MathUtil.toFixed(1) / 2));
        // shots are fixed-point sprites moving by this speed: 10 pixels a tick
        assertEquals(10, MathUtil.toPixels(GameConfig.shotSpeedX));
    }

    @Test
    public void sineAndCosineOfDegrees() {
        int half = MathUtil.toFixed(1) / 2;
        assertEquals(half, MathUtil.sin(MathUtil.toFixed(30)));
        assertEquals(MathUtil.toFixed(1), MathUtil.sin(MathUtil.toFixed(90)));
        // -30 wraps to 330, folds to 150 with sign -1, and 150 * 30 is the same product as for 30.
        assertEquals(-half, MathUtil.sin(MathUtil.toFixed(-30)));
        assertEquals(half, MathUtil.sin(MathUtil.toFixed(390)));
        assertEquals(0, MathUtil.sin(MathUtil.toFixed(180)));
        assertEquals(half, MathUtil.cos(MathUtil.toFixed(60)));
        assertEquals(-MathUtil.toFixed(1), MathUtil.cos(MathUtil.toFixed(180)));
    }
}
