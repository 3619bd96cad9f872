import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: Continue plays the highest unlocked level from its intro movie. */
public class ContinueTest {
   @Test
   public void continuePlaysHighestUnlockedIntro() throws Exception {
      Game.toMenuSaved(3, 0, 0, 0);
      assertEquals(10, ((OptionSelector) Game.get("menuPanel")).getValue());
      Game.press(53);
      Game.until(4, 10000);
      assertEquals(3, Game.get("currentLevel"));
      assertEquals(3, ((Integer) Game.get("maxUnlockedLevel")).intValue());
   }
}
