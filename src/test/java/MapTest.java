import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: the map pans to the level's point, shows the medal of another level, goes back to the
 * menu, starts on the next level with a route after the training level, and plays the chosen one.
 */
public class MapTest {
   static final int RED = 0xD04040, GOLD = 0xE0B020;

   @Test
   public void mapPansShowsMedalAndPlays() throws Exception {
      Game.toMenuSaved(3, 2, 150, 3);
      Game.menu(21);
      Game.until(8, 10000);
      // The cursor opens on the highest unlocked level, 3.
      assertEquals(3, Game.get("routeCursor"));
      // point3 of route.geo is (300, 60): the 240-wide view pans to x 180
      Thread.sleep(900);
      // 300 minus half the 240 width centres the point at 180, and the 900 ms wait outlasts the
      // 750 ms pan.
      assertEquals(180, Game.get("mapScrollX"));
      // The current level's marker has no medal on it
      assertColour(RED, 120, 78);
      Game.press(52);
      assertEquals(2, Game.get("routeCursor"));
      // Panning from 180 to point2's 60 takes 750 ms
      Thread.sleep(200);
      int x = ((Integer) Game.get("mapScrollX")).intValue();
      // 200 ms into the 750 ms pan, the view lies strictly between the two ends.
      assertTrue(x > 60 && x < 180);
      Thread.sleep(800);
      assertEquals(60, Game.get("mapScrollX"));
      // Level 2 has a gold medal (grade 3) on its point
      assertColour(GOLD, 120, 78);
      Game.press(-7);
      Game.until(3, 5000);
      // A new game from the training level, left at once: level 0 has no route
      Game.menu(11);
      // The first popup asks to reset the saved progress and the second about the training level;
      // both are answered yes.
      Game.popup();
      Game.press(53);
      Game.popup();
      Game.press(53);
      Game.until(5, 10000);
      Game.exitLevel();
      Game.menu(21);
      Game.until(8, 10000);
      // After the training level the cursor moves to level 1, the first with a route.
      assertEquals(1, Game.get("routeCursor"));
      Thread.sleep(900);
      // point1 (60, 60) keeps the view at 0, 0; level 1 shows its medal
      assertColour(GOLD, 60, 78);
      Game.press(53);
      Game.until(4, 10000);
      assertEquals(1, Game.get("currentLevel"));
   }

   static void assertColour(int rgb, int x, int y) throws Exception {
      assertEquals(Integer.toHexString(rgb), Integer.toHexString(Game.pixel(x, y)));
   }
}
