/*
 * Opens About from the main menu with sound on and checks that the popup's text, joined with
 * spaces, contains the version 1.0.0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: About shows the JAD's MIDlet-Version. */
public class AboutTest {
   @Test
   public void aboutShowsVersion() throws Exception {
      Game.toMenu(true);
      Game.menu(17);
      Popup about = Game.popup();
      assertEquals(0, about.getId());
      // Popup keeps its text in a private lines field, so reflection reads it.
      java.lang.reflect.Field lines = Popup.class.getDeclaredField("lines");
      lines.setAccessible(true);
      StringBuffer text = new StringBuffer();
      for (String line : (String[]) lines.get(about)) {
         text.append(line).append(' ');
      }
      assertTrue(text.toString(), text.indexOf("1.0.0") >= 0);
   }
}
