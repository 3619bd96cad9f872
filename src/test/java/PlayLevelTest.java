import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the level takes keys; the pause menu restarts it and opens the hint; the exit ends it. */
public class PlayLevelTest {
   @Test
   public void pauseMenuRestartHintAndExit() throws Exception {
      Game.toMenu(true);
      Game.press(53);
      Game.popup();
      Game.press(53);
      Game.until(5, 10000);
      Game.press(54);
      // Two moves right take the player from x 1 to 3.
      Game.press(54);
      // The pause menu: Continue, Hint, Restart, Sound, Exit; 8 moves down the list
      Game.press(-6);
      Popup menu = Game.popup();
      int[] entries = new int[5];
      for (int i = 0; i < entries.length; ++i) {
         entries[i] = menu.getSelectedValue();
         Game.press(56);
      }
      assertArrayEquals(new int[]{10, 0, 24, 15, 20}, entries);
      assertEquals(3, Game.get(LevelController.class, "playerX"));
      // Two moves up from Exit reach Restart (24); popup 13 confirms it, and the player is back at
      // x 1.
      Game.press(50);
      Game.press(50);
      Game.press(53);
      assertEquals(13, Game.popup().getId());
      Game.press(53);
      Thread.sleep(200);
      assertEquals(1, Game.get(LevelController.class, "playerX"));
      Game.press(-6);
      Game.popup();
      // One move down reaches Hint; its popup, 5, counts in the results.
      Game.press(56);
      Game.press(53);
      assertEquals(5, Game.popup().getId());
      Game.press(53);
      Thread.sleep(200);
      // Walking from the restarted start reaches the exit and the results, scene 7.
      Game.walk(0);
      Game.until(7, 10000);
      assertEquals(1, LevelController.getResults()[1]);
   }
}
