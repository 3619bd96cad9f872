/*
 * Tests Popup on its own: a question's choice toggles between 0 and 1, and once dismissed, a
 * question or a list answers -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PopupTest {
   @Test
   public void questionTogglesAndDismissAnswersNothing() {
      Popup question = new Popup(7, 176);
      question.enableChoice(true);
      assertEquals(0, question.getChoice());
      question.toggleChoice();
      assertEquals(1, question.getChoice());
      question.toggleChoice();
      assertEquals(0, question.getChoice());
      // Dismissing clears the answer to -1, and a later toggle leaves it there.
      question.dismiss(0);
      assertEquals(-1, question.getChoice());
      question.toggleChoice();
      assertEquals(-1, question.getChoice());
   }

   @Test
   public void listSelectsItsFirstValueUntilDismissed() {
      Popup list = new Popup(3, 176);
      list.setMenu(new int[]{10, 24}, new String[]{"a", "b"});
      // A new list starts on its first value.
      assertEquals(10, list.getSelectedValue());
      list.dismiss(0);
      assertEquals(-1, list.getSelectedValue());
   }
}
