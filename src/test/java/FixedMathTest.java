/*
 * Checks FixedMath with hand-worked values: whole-number percents, interpolation held at its
 * target, fixed-point truncation against rounding, and hex colour parsing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
   @Test
   public void percentsInWholeNumbers() {
      // 240 * 80 / 100 = 192.
      assertEquals(192, FixedMath.fromPercent(240, 80));
      // The loader maps its 20..100 bar onto the menu's steps and must hit 0, 15 and 50
      assertEquals(0, FixedMath.toPercent(20 - 20, 80));
      // 32 - 20 = 12 of 80 is 15 percent, and 40 of 80 is 50.
      assertEquals(15, FixedMath.toPercent(32 - 20, 80));
      assertEquals(50, FixedMath.toPercent(60 - 20, 80));
      assertEquals(80, FixedMath.fromPercent(80, 100));
   }

   @Test
   public void interpolationStopsAtTheTarget() {
      assertEquals(180, FixedMath.interpolate(1000, 1000, 180, 60, 750));
      // 375 ms into the 750 ms from 180 to 60 is halfway, 120; from 1750 on it stays at 60.
      assertEquals(120, FixedMath.interpolate(1375, 1000, 180, 60, 750));
      assertEquals(60, FixedMath.interpolate(1750, 1000, 180, 60, 750));
      assertEquals(60, FixedMath.interpolate(9000, 1000, 180, 60, 750));
   }

   @Test
   public void fixedPointTruncatesOrRounds() {
      // 130 / 240 is about 0.54, so truncation gives 0 and rounding 1.
      long half = FixedMath.div(FixedMath.toFixed(130), FixedMath.toFixed(240));
      assertEquals(0, FixedMath.toInt(half));
      assertEquals(1, FixedMath.roundToInt(half));
      // -1.5 becomes -1, so toInt truncates toward zero.
      assertEquals(-1, FixedMath.toInt(FixedMath.toFixed(-3) / 2));
      assertEquals(1920, FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(8), FixedMath.toFixed(240))));
      assertEquals(0x2A4D7A, FixedMath.parseColor("2A4D7A"));
   }
}
