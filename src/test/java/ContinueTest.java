import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: Continue plays the highest unlocked level from its intro movie, then the level itself. */
public class ContinueTest {
   @Test
   public void continuePlaysHighestUnlockedIntro() throws Exception {
      Game.toMenuSaved(3, 0, 0, 0);
      // With saved progress the menu opens on Continue (10) rather than New game (11).
      assertEquals(10, ((OptionSelector) Game.get("menuPanel")).getValue());
      Game.press(53);
      Game.until(4, 10000);
      // Continue takes the highest unlocked level, 3, without changing what is unlocked.
      assertEquals(3, Game.get("currentLevel"));
      assertEquals(3, ((Integer) Game.get("maxUnlockedLevel")).intValue());
      // Past the intro's two captions, the fourth level plays its own data, level3.lvl
      Game.popup();
      Game.press(53);
      Game.popup();
      Game.press(53);
      Game.press(-7);
      Game.until(5, 5000);
      assertEquals(3, Game.get(LevelController.class, "level"));
   }
}
