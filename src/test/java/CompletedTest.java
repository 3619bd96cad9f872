import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: finishing the last level shows the final popup, then the menu. */
public class CompletedTest {
   @Test
   public void lastLevelEndsTheGame() throws Exception {
      // Level 12 is unlocked, so Continue plays it.
      Game.toMenuSaved(12, 0, 0, 0);
      Game.press(53);
      Game.until(4, 10000);
      Game.press(-7);
      Game.until(5, 10000);
      Game.walk(12);
      // Scene 6 follows the last level, and the right softkey leaves it for the results, scene 7.
      Game.until(6, 10000);
      Game.press(-7);
      Game.until(7, 10000);
      Game.press(53);
      assertEquals(9, Game.popup().getId());
      // Finishing level 12 unlocks one past it.
      assertEquals(13, Game.get("maxUnlockedLevel"));
      Game.press(53);
      Game.until(3, 10000);
   }
}
