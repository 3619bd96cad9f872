import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: hiding the canvas during a level opens the pause menu and stops game time. */
public class PauseTest {
   @Test
   public void focusLossPauses() throws Exception {
      Game.toMenu(true);
      Game.press(53);
      Game.popup();
      Game.press(53);
      Game.until(5, 10000);
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      display.setCurrent(new Form("call"));
      Thread.sleep(500);
      display.setCurrent(Game.canvas);
      assertEquals(3, Game.popup().getId());
      Object time = Game.get("elapsedMillis");
      Thread.sleep(500);
      assertEquals(time, Game.get("elapsedMillis"));
   }
}
