import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Level 0: S at (1,1), bonus 0 at (4,1), bonus 1 at (4,3), the exit at (1,5), 40 s. */
public class LevelControllerTest {
   @Before
   public void startTraining() {
      AudioController.init(2);
      LevelController.loadLevel(0);
      // The level runs without the headless game. It starts at 1000 ms, so update(11000) means 10
      // s played.
      LevelController.start(1000);
   }

   static void keys(int key, int times) {
      for (int i = 0; i < times; ++i) {
         // 0x7FFFFFFA is the empty key code, as NONE in StringTableTest.
         LevelController.handleKey(key, 0x7FFFFFFA);
      }
   }

   /** Right 6, down 4, left 6: past bonus 0 to the exit. */
   static void walkToExit() {
      keys(54, 6);
      keys(56, 4);
      keys(52, 6);
   }

   @Test
   public void wallsStopAndTheExitFinishes() {
      keys(50, 3);
      keys(52, 3);
      // At (1,1) up and left are walls, so the player stays; one down reaches (1,2).
      keys(56, 1);
      assertFalse(LevelController.update(2000));
      // From (1,2) the wall at (2,2) stops the way right; up again and the usual walk
      keys(54, 1);
      keys(50, 1);
      walkToExit();
      assertTrue(LevelController.update(11000));
      assertTrue(LevelController.isCompleted());
      // 1 bonus of 2, no hint, 10 s of 40: 100 + 30, grade 2
      assertArrayEquals(new int[]{1, 0, 10000, 130, 2}, LevelController.getResults());
   }

   @Test
   public void everyBonusNoHintAndFastGiveGradeThree() {
      // Down 2 to (1,3), right 3 onto bonus 1 at (4,3), then back to the start before the usual
      // walk.
      keys(56, 2);
      keys(54, 3);
      keys(52, 3);
      keys(50, 2);
      walkToExit();
      assertTrue(LevelController.update(1500));
      // 2 bonuses × 100 plus 39 whole seconds left of 40 (500 ms played) = 239; all bonuses, no
      // hint and fast gives grade 3.
      assertArrayEquals(new int[]{2, 0, 500, 239, 3}, LevelController.getResults());
   }

   @Test
   public void hintsCostAndScoreStaysAtZero() {
      LevelController.onDialogClosed(new Popup(5, 176));
      LevelController.onDialogClosed(new Popup(3, 176));
      LevelController.onDialogClosed(new Popup(5, 176));
      LevelController.onDialogClosed(new Popup(5, 176));
      walkToExit();
      assertTrue(LevelController.update(31000));
      // 100 + 10 - 150 is below 0; slower than half the limit and with hints: grade 0
      assertArrayEquals(new int[]{1, 3, 30000, 0, 0}, LevelController.getResults());
   }

   @Test
   public void timeOutFailsAndStartResets() {
      keys(54, 3);
      // Exactly 40 s played is still in time, and one more millisecond fails.
      assertFalse(LevelController.update(41000));
      assertTrue(LevelController.update(41001));
      assertFalse(LevelController.isCompleted());
      // A failed level has no results.
      assertNull(LevelController.getResults());
      LevelController.start(50000);
      walkToExit();
      assertTrue(LevelController.update(51000));
      assertEquals(1, LevelController.getResults()[0]);
   }
}
