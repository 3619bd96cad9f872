import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the intro plays on its backdrop colour, its cue opens the captions, the right softkey skips it. */
public class MovieTest {
   @Test
   public void introColourCaptionsAndSkip() throws Exception {
      Game.toMenu(true);
      Game.press(53);
      Game.popup();
      // No training, so level 1 goes through the map, where 5 plays it.
      Game.press(56);
      Game.press(53);
      Game.until(8, 10000);
      Game.press(53);
      Game.until(4, 10000);
      // mult.mov3's clip 02_1 has COLOR_2A4D7A
      MapTest.assertColour(0x2A4D7A, 5, 5);
      // Its cue "0,24_0" queues caption 0x5D and caption 0x5D + 24 with icon 0
      Popup caption = Game.popup();
      assertEquals(2, caption.getId());
      Game.press(53);
      Popup second = Game.popup();
      // A new popup object opens, not the first one again.
      assertTrue(second != caption);
      Game.press(53);
      Thread.sleep(300);
      assertNull(Game.dialog());
      // Closing the captions leaves the movie playing; only the right softkey leaves it for the
      // level.
      assertEquals(4, Game.scene());
      Game.press(-7);
      Game.until(5, 5000);
   }
}
