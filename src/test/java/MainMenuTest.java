import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: left/right cycle the main menu; without progress it has no Continue and no Map. */
public class MainMenuTest {
   @Test
   public void selectorCyclesBothWays() throws Exception {
      Game.toMenu(true);
      OptionSelector menu = (OptionSelector) Game.get("menuPanel");
      int[] seen = new int[6];
      for (int i = 0; i < seen.length; ++i) {
         seen[i] = menu.getValue();
         Game.press(54);
         Thread.sleep(350);
      }
      // Right wraps from Exit (20) back to New game (11).
      assertArrayEquals(new int[]{11, 16, 15, 17, 20, 11}, seen);
      Game.press(52);
      Thread.sleep(350);
      // The last right press left 16, so two lefts go to 11 and then wrap to 20.
      Game.press(52);
      assertEquals(20, menu.getValue());
   }
}
