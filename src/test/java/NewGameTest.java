import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: the first New game asks for the training level; yes plays level 0, no goes to level 1. */
public class NewGameTest {
   @Test
   public void trainingYesThenNo() throws Exception {
      Game.toMenu(true);
      Game.press(53);
      assertEquals(10, Game.popup().getId());
      Game.press(53);
      Game.until(5, 10000);
      assertEquals(0, Game.get("currentLevel"));
      // Back to the menu through the pause menu's Exit, and New game again, answered no
      Game.exitLevel();
      // The menu still rests on New game, and the training question comes again.
      Game.press(53);
      assertEquals(10, Game.popup().getId());
      Game.press(56);
      Game.press(53);
      // Without training the game shows the map, scene 8, on level 1.
      Game.until(8, 10000);
      assertEquals(1, Game.get("currentLevel"));
   }
}
