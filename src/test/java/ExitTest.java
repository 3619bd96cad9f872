import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: Exit, yes: the loop ends, progress is saved and the MIDlet is destroyed. */
public class ExitTest {
   @Test
   public void exitSavesAndEnds() throws Exception {
      Game.toMenu(false);
      // Item 20 is Exit; popup 12 asks to confirm it, and 5 answers yes.
      Game.menu(20);
      assertEquals(12, Game.popup().getId());
      Game.press(53);
      long end = System.currentTimeMillis() + 5000;
      // The loop stops first, and the MIDlet is destroyed a moment later, hence the extra 300 ms
      // below.
      while (RouteGameCanvas.isLoopRunning() && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertFalse(RouteGameCanvas.isLoopRunning());
      Thread.sleep(300);
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RouteGameMIDlet);
      DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Game.saved()));
      // The record opens with a boolean this test does not check.
      saved.readBoolean();
      // Sound was answered no at the start
      assertFalse(saved.readBoolean());
   }
}
