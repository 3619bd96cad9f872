/*
 * Follows start-up: scene 1 first, the sound question no sooner than 2 s later, then loader scene
 * 2, whose percent only grows to 100, then menu scene 3 on item 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the logo for 2 s, the "sound on?" question, the loader's percent, then the main menu. */
public class StartTest {
   @Test
   public void logoQuestionLoaderMenu() throws Exception {
      long started = System.currentTimeMillis();
      Game.start();
      assertEquals(1, Game.scene());
      Popup question = Game.popup();
      assertTrue(System.currentTimeMillis() - started >= 2000);
      assertEquals(7, question.getId());
      // While the question is open, the scene reads 500.
      assertEquals(500, Game.scene());
      Game.press(53);
      Game.until(2, 5000);
      int[] params = (int[]) Game.get("sceneParams");
      int last = 0;
      while (Game.scene() == 2) {
         // The loader's percent must never go back.
         assertTrue(params[2] >= last);
         last = params[2];
         Thread.sleep(5);
      }
      assertEquals(100, last);
      assertEquals(3, Game.scene());
      assertEquals(11, ((OptionSelector) Game.get("menuPanel")).getValue());
   }
}
