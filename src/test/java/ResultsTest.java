import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Job 8: the results of a finished level; the better score and its medal are kept; 5 goes on. */
public class ResultsTest {
   @Test
   public void resultsSavedBestKeptAndNextLevel() throws Exception {
      Game.toMenu(true);
      int[] first = playTraining(false);
      // 1 bonus of 2, no hint, within half of 40 s: 100 + seconds left, grade 2
      assertEquals(1, first[0]);
      assertEquals(0, first[1]);
      assertEquals(100 + (40000 - first[2]) / 1000, first[3]);
      assertEquals(2, first[4]);
      assertSaved(first[3], 2);
      Game.press(53);
      // 5 on the results goes on to the map at the next level, 1.
      Game.until(8, 10000);
      assertEquals(1, Game.get("currentLevel"));
      // A worse play (a hint costs 50) leaves the best score and its medal as they were
      Game.press(-7);
      Game.until(3, 10000);
      int[] second = playTraining(true);
      assertTrue(second[3] < first[3]);
      // With a hint the grade is 1.
      assertEquals(1, second[4]);
      assertSaved(first[3], 2);
   }

   static int[] playTraining(boolean hint) throws Exception {
      Game.menu(11);
      Game.popup();
      Game.press(53);
      Game.until(5, 10000);
      if (hint) {
         Game.press(-6);
         Game.popup();
         Game.press(56);
         // Hint is one below Continue, and its popup is closed before walking.
         Game.press(53);
         Game.popup();
         Game.press(53);
         Thread.sleep(200);
      }
      Game.walk(0);
      Game.until(7, 10000);
      return LevelController.getResults();
   }

   static void assertSaved(int score, int grade) throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.saved()));
      // Skips the three booleans; then come maxUnlocked and level 0's score and grade.
      in.skipBytes(3);
      assertEquals(1, in.readInt());
      assertEquals(score, in.readShort());
      assertEquals(grade, in.readShort());
   }
}
