import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: hiding the canvas during a movie or a level opens the pause menu and stops game time. */
public class PauseTest {
   @Test
   public void focusLossPauses() throws Exception {
      // During the intro movie the menu holds Continue, Sound and Exit, and Continue resumes it
      Game.toMenuSaved(2, 0, 0, 0);
      // Continue, the default with progress, plays level 2's intro in scene 4; its two captions
      // are closed first.
      Game.press(53);
      Game.until(4, 10000);
      Game.popup();
      Game.press(53);
      Game.popup();
      Game.press(53);
      Thread.sleep(100);
      assertNull(Game.dialog());
      Popup menu = hide();
      // Taken once the pause menu is up, because game time must not move until Continue.
      Object time = Game.get("elapsedMillis");
      int[] entries = new int[4];
      for (int i = 0; i < entries.length; ++i) {
         entries[i] = menu.getSelectedValue();
         Game.press(56);
      }
      // The cursor stops at Exit: there is no fourth entry
      assertArrayEquals(new int[]{10, 15, 20, 20}, entries);
      assertEquals(time, Game.get("elapsedMillis"));
      // Two moves up from Exit return to Continue.
      Game.press(50);
      Game.press(50);
      Game.press(53);
      Thread.sleep(300);
      assertNull(Game.dialog());
      assertEquals(4, Game.scene());
      // Game time moves again after Continue.
      assertTrue(((Integer) Game.get("elapsedMillis")).intValue() > ((Integer) time).intValue());
      // During a level
      Game.press(-7);
      Game.until(5, 10000);
      // The level's pause menu also has id 3.
      hide();
      time = Game.get("elapsedMillis");
      Thread.sleep(500);
      assertEquals(time, Game.get("elapsedMillis"));
   }

   /** Shows another screen over the canvas, as a call does, then the canvas again; returns the pause menu. */
   static Popup hide() throws Exception {
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      display.setCurrent(new Form("call"));
      // Long enough for the game to see the canvas hidden before it comes back.
      Thread.sleep(500);
      display.setCurrent(Game.canvas);
      Popup menu = Game.popup();
      assertEquals(3, menu.getId());
      return menu;
   }
}
