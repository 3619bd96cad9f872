/*
 * Seeds a save with level 3 unlocked and level 1 scored 150, then checks that the game loads both,
 * that the menu adds Continue and Map, and that New game asks to reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the record store brings back the unlocked level and the scores; New game then asks to reset. */
public class ProgressTest {
   @Test
   public void savedProgressComesBack() throws Exception {
      Game.toMenuSaved(3, 1, 150, 2);
      assertEquals(3, Game.get("maxUnlockedLevel"));
      // Scores are stored two per level, score then grade, so level 1's score sits at index 2.
      assertEquals((short) 150, ((short[]) Game.get("levelScores"))[2]);
      OptionSelector menu = (OptionSelector) Game.get("menuPanel");
      int[] items = new int[7];
      for (int i = 0; i < items.length; ++i) {
         items[i] = menu.getValue();
         Game.press(54);
         Thread.sleep(350);
      }
      assertArrayEquals(new int[]{10, 21, 11, 16, 15, 17, 20}, items);
      Game.menu(11);
      assertEquals(1, Game.popup().getId());
      Game.press(53);
      assertEquals(10, Game.popup().getId());
      // Answering yes puts the unlocked level back to 1, in memory and in the record.
      assertEquals(1, Game.get("maxUnlockedLevel"));
      // The record begins with three booleans, so bytes 3 to 6 hold the unlocked level.
      assertEquals(1, new java.io.DataInputStream(new java.io.ByteArrayInputStream(Game.saved(), 3, 4)).readInt());
   }
}
