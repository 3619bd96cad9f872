/**
 * The movie view that AnimationPlayer.prepareScene sets up. A movie is drawn only while its view
 * is active, and its picture stands still while the view is paused.
 */
public final class ViewportController {
   static int width = 0;
   static int height = 0;
   static boolean active = false;
   static boolean paused = false;
   // The movie time the view shows; it follows the game time unless paused
   static long shownTime = 0L;

   private ViewportController() {
   }

   public static void setActive(boolean active) {
      // The parameter hides the field of the same name, so the class name is needed for the
      // assignment to reach the field.
      ViewportController.active = active;
   }

   public static void setPaused(boolean paused) {
      ViewportController.paused = paused;
   }
}
