/*
 * Opens Help from the main menu and checks that 8 scrolls its text down and 2 back to the top,
 * then that 5 closes the popup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: Help is a text popup that scrolls with 2/8. */
public class HelpTest {
   @Test
   public void helpScrolls() throws Exception {
      Game.toMenu(true);
      Game.menu(16);
      Popup help = Game.popup();
      assertEquals(0, help.getId());
      assertEquals(0, scrollLine(help));
      Game.press(56);
      assertTrue(scrollLine(help) > 0);
      Game.press(50);
      assertEquals(0, scrollLine(help));
      Game.press(53);
      // Waits 300 ms before checking that no dialog remains.
      Thread.sleep(300);
      assertNull(Game.dialog());
   }

   /**
    * Reads the popup's private scroll position by reflection.
    */
   static int scrollLine(Popup popup) throws Exception {
      java.lang.reflect.Field f = Popup.class.getDeclaredField("scrollLine");
      f.setAccessible(true);
      return f.getInt(popup);
   }
}
